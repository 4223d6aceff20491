/*
 * Sends log entries to two optional sinks: a record posted through the connection to the session's
 * log resource, and a static java.util.logging logger chosen by level. logException builds a
 * message from the exception's code and text, writes it at error level, then writes the stack
 * traces of the exception and its causes at debug level. writeLog drops null or empty messages and
 * anchors the script path at ~ before writing.
 */
package SelveVik;

import java.util.logging.Logger;

public class ProviderLogger 
{
	public static String PROVIDER_NAME = "xBase Data Provider";

	private static Logger logger = null;	
	private RequestEventQueue connection = null;
	
	ProviderLogger(RequestEventQueue connection)
	{
		this.connection = connection;
	}
	
	/*
	 *	Log an exception without a script name.
	 */
	public void logException(String errorMessage, Exception ex)
	{
		logException("", errorMessage, ex);
	}
	
	/*
	 *	Log an exception and its stack trace.
	 */	
	public void logException(String script, String errorMessage, Throwable ex)
	{		
		String v_exceptionMessage = "";
		if (errorMessage != null)
			v_exceptionMessage += errorMessage + " \n";
			
		if (ex instanceof CopiedException)	
		{
			// copied exceptions are not logged
			return;
		}	
					
		if (ex instanceof ContextualException) {
			ContextualException v_contextEx = (ContextualException)ex;
			v_exceptionMessage += v_contextEx.getCode() + ": " + v_contextEx.getMessage() + " \n" + v_contextEx.getFullMessage();
		}	
		else if (ex instanceof CodedException2) {
			CodedException2 v_codedEx = (CodedException2)ex;
			v_exceptionMessage += v_codedEx.getCode() + ": " + v_codedEx.getMessage();
		}
		else {
			v_exceptionMessage += CryptoException.messageOf(ex);
		}		

		// write error to log		
		writeLog(script, "error", v_exceptionMessage);	
		
		// write stacktrace to log			
		
			
		String v_stackTrace = NameUtil.getStackTraceText(ex);				
		
		// Walks the cause chain to its end, appending each cause's message and trace, so an
		// exception with two nested causes gives three traces in one debug entry.
		Throwable v_innerException = ex;
		while (v_innerException.getCause() != null)
		{
			v_innerException = v_innerException.getCause();
			v_stackTrace += System.getProperty("line.separator");
			v_stackTrace += "InnerException: " + v_innerException.getMessage() + System.getProperty("line.separator");
			v_stackTrace += NameUtil.getStackTraceText(v_innerException);				
		}
		
		writeLog(script, "debug", "StackTrace: " + v_stackTrace);
	}
	
	public void logMessage(String level, String message)
	{
		writeLog("", level, message);
	}
	
	/*
	 *	level:	error | warning | info | debug | verbose
	 */
	public void writeLog(String script, String level, String message)
	{
if (message == null || message.length() <= 0)
	return;

		// normalize script path
		script = NameUtil.makeRelative(script);
		// Backslashes become forward slashes before the path is anchored at ~: after makeRelative,
		// 'a\b.rsb' gives '~/a/b.rsb', '/a.rsb' gives '~/a.rsb', and an empty script gives '~/'.
		script = script.replaceAll("\\\\", "/");
		
		if (script.startsWith("/"))
			script = "~" + script;
		
		if (!script.startsWith("~"))
			script = "~/" + script;

		// append to log data set
		if (connection != null && !StringUtil.isEmpty(RequestSession.logResource))
		{
			Attribute v_entry = new Attribute();
			v_entry.put("script", 		script);
			v_entry.put("type", 			level);
			v_entry.put("message", 		message);
			v_entry.put("timestamp", 		timestamp());
			v_entry.put("skipjul", 		"true");
		
			if (connection != null) {
				connection.post(RequestSession.logResource, v_entry, null);
			}
		}
		
		// write to java.util.logging logger
		if (logger != null)
		{
			// Any level outside the listed five falls through to finer, the same as verbose.
			if (NameUtil.isEqual(level, "info"))
				logger.info(message);
			else if (NameUtil.isEqual(level, "error"))
				logger.severe(message);				
			else if (NameUtil.isEqual(level, "warning"))
				logger.warning(message);			
			else if (NameUtil.isEqual(level, "debug"))
				logger.fine(message);	
			else if (NameUtil.isEqual(level, "verbose"))
				logger.finer(message);
			else
				logger.finer(message);
		}
	}
	
	public static String timestamp()
	{
		return new DateTime().format("yyyy-MM-dd'T'HH:mm:ss.fff");
	}
	
}
