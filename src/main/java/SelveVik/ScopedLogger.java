package SelveVik;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

/**
 * A logger with its own level which writes through a LogBuffer.
 * Buffers are shared by name and reference counted; a buffer is
 * flushed and removed by release once no logger uses it.
 */
public class ScopedLogger {
	/**
	 * A SimpleDateFormat is not thread-safe, so shared use of this static instance needs outside
	 * synchronization.
	 */
	private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	/**
	 * Maps the uppercased key (parent + name) to a shared LogBuffer; all access synchronizes on
	 * this table.
	 */
	private static Hashtable loggers = new Hashtable();
	private int level = 0;
	private LogBuffer target = null;
    
	/**
	 * Constructor.
	 */
	private ScopedLogger(LogBuffer target, int level) {
    	this.target = target;
		this.level = level;
    }

	/**
	 * Sets the file name pattern of the log.
	 * 
	 * @param pattern The pattern of the log.
	 */
	public void setFileNamePattern(String pattern) {
		this.target.setFileNamePattern(pattern);
	}
	
	/**
	 * Sets the listener of the log.
	 * 
	 * @param listener The listener.
	 */
	public void setListener(LogNotificationListener listener) {
		this.target.setListener(listener);
	}
	
	/**
	 * Sets the roll policy of the log.
	 * 
	 * @param rollPolicy The roll policy.
	 */
	public void setRollPolicy(LogWriter rollPolicy) {
		this.target.setRollPolicy(rollPolicy);
	}

	/**
	 * Gets the name of the log.
	 * 
	 * @return The name of the log.
	 */
	public String getName() {
		return this.target.getName();
	}
	
	/**
	 * Return the level of the logging.
	 * 
	 * @return The level of the logging.
	 */
	public int getLevel() {
		return this.level;
	}

	/**
	 * Sets the prefix of the log.
	 * 
	 * @param prefix The prefix.
	 */
	public void setPrefix(String prefix) {
		this.target.setPrefix(prefix);
	}
	
	/**
	 * Sets the excludes of the log.
	 * 
	 * @param excludes The excludes.
	 */
	public void setExcludes(String excludes) {
		this.target.setExcludes(excludes);
	}

	/**
	 * Gets a logger for the given destination.
	 * 
	 * @param loggerName The logger name.
	 * @param level The minimum level to log
	 * @param maxSize The maximum size of the log file.
	 */
	public static ScopedLogger getLogger(String loggerName, int level, String maxSize) {
		return ScopedLogger.createLogger(null, loggerName, level, maxSize, -1);
	}

	/**
	 * Gets a logger for the given destination, sharing an existing buffer
	 * with the same name.
	 * 
	 * @param parent The prefix of the buffer name, may be null.
	 * @param loggerName The logger name.
	 * @param level The minimum level to log
	 * @param maxSize The maximum size of the log file to create.
	 * @param keepFor The value passed to a newly created buffer's setLevel
	 * @return The logger.
	 */
	public static ScopedLogger createLogger(String parent, String loggerName, int level, String maxSize, int keepFor) {		
		synchronized (loggers) {
			LogBuffer buffer = null;
			int logType = levelOf(loggerName);
			// A file destination whose canonical path cannot be resolved gives null. In that case
			// no buffer is made and the logger's target is null.
			String logPath = canonicalPathOf(loggerName, logType);
 	 
			if (logPath != null && logPath.length() > 0) {
				String key = (parent != null) ? (parent + loggerName) : loggerName;
				// Keys are uppercased, so names that differ only in case share one buffer.
				key = key.toUpperCase();

	  			if (loggers.containsKey(key)) {
					buffer = (LogBuffer) loggers.get(key);
					// Every logger handed out adds one open reference to the buffer, and release
					// removes it again.
					buffer.incrementOpen();
				} else {
					buffer = new LogBuffer(key, logPath, logType);
					buffer.setMaxSize(StringUtil.parseSizeBytes(maxSize));
					// keepFor is stored with setLevel only when the buffer is created; later
					// callers cannot change it.
					buffer.setLevel(keepFor);
					buffer.incrementOpen();
					loggers.put(key, buffer);
				}
			}

			// The level belongs to this logger, so loggers sharing a buffer can each filter
			// differently.
			return new ScopedLogger(buffer, level);
		}
	}
	
	private static String canonicalPathOf(String logDestination, int logType) {
		String canonicalPath = logDestination;
		// Only file destinations (type 1) are resolved to a canonical path.
		if (canonicalPath != null && logType == 1) {
			File path = new File(canonicalPath);
			try {
				canonicalPath = path.getCanonicalPath();
			} catch (IOException e) {
				canonicalPath = null;
			}
		}
		return canonicalPath;
	}
	 
	/**
	 * Release the logger to the given name.
	 * 
	 * @param loggerName The logger name.
	 */
	public static void release(String loggerName) {		
		synchronized (ScopedLogger.loggers) {
			// The lookup uses the name as given, while create stores the key uppercased and with
			// the parent prefix, so the name passed here must be that stored key.
			if (!StringUtil.isEmpty(loggerName) && ScopedLogger.loggers.containsKey(loggerName)) {
				LogBuffer buffer = (LogBuffer) ScopedLogger.loggers.get(loggerName);
				// When the count reaches zero, pending output is flushed and the writer is awaited
				// before the buffer is removed from the table.
				int count = buffer.decrementOpen();
				if (buffer != null && count == 0) {
					buffer.flush();					
					buffer.awaitWriter();					
					
					if (ScopedLogger.loggers.containsKey(loggerName))
						ScopedLogger.loggers.remove(loggerName);
				}
			}
		}
	}
	
	/**
	 * Logs the line at the given level
	 * 
	 * @param line The line to be logged
	 */
	public void logAt(int level, String line) {
		logWith(level, line, null, true);
	}

	/**
	 * Logs the line at the given level, unless the level is above this
	 * logger's level; -1 always logs.
	 * 
	 * @param line The line to be logged
	 */
	public void logWith(int level, String line, String[] frames, boolean flush) {
		// A null line or a disabled target logs nothing.
		if (this.target == null || !this.target.isEnabled() || line == null) return;
		// A higher number means more detail. Level -1 always passes, and any other level passes
		// only when it is at most this logger's level.
		if (level != -1 && level > this.level) return;
		this.target.logFormatted(level, line, frames, flush);	
	}
	
	public static int levelOf(String logDestination) {
		// The prefix checks are case-insensitive; any destination without one of these prefixes is
		// treated as a file (type 1).
		if (StringUtil.startsWith(logDestination, "SINKEVENT://", true)) return 3;
		if (StringUtil.startsWith(logDestination, "STDOUT://", true)) return 2;
		if (StringUtil.startsWith(logDestination, "JAVALOG://", true)) return 4;
		if (StringUtil.startsWith(logDestination, "CUSTOM://", true)) return 5;
		return 1;
	}
}
