/*
 * Adapts an EdifactEdiWriter to a simpler listener. The wrapper registers itself as the writer's
 * listener and forwards its status, data and record callbacks, and decode looks up configuration
 * values by name.
 */
package SelveVik;

public class EdifactEdiWriterWrapper implements EdifactEdiWriterListener
{

	private EdifactEdiWriter parser = null;
	private EdifactEdiWriterWrapperListener listener = null;
	
	public EdifactEdiWriterWrapper()
	{
		this(null);
	}
	
	public EdifactEdiWriterWrapper(EdifactEdiWriterWrapperListener listener)
	{
		this(listener, null);
	}
	
	public EdifactEdiWriterWrapper(EdifactEdiWriterWrapperListener listener, Object syncLock)
	{
		this.listener = listener;
		try
		{
			// The wrapper itself serves as the lock unless a syncLock is given. initializing stays
			// true while events are disabled, the log level is set to 0 and the file name is
			// cleared, and any ProtocolException from this setup is ignored.
			parser = new EdifactEdiWriter(this,
				syncLock != null ? syncLock : (Object)this);
			parser.initializing = true;
			parser.setEventsEnabled(false);
			parser.setLogLevel(0);
			parser.setFileName("");
		}
		catch(ProtocolException ex)
		{
			;
		}
		parser.initializing = false;
	}

	public String decode(String data) 
	{
		try
		{
			// A ProtocolException is rethrown wrapped in the unchecked ErrorCodeException.
			return parser.getConfigValueByName(data);
		}
		catch(ProtocolException ex)
		{
			throw new ErrorCodeException(ex);
		}
	}
	
	@Override
	public void status(int errorCode, String errorText) 
	{
		// Each callback is dropped when no listener was given.
		if(listener != null)
			listener.reportError(errorCode, errorText);		
	}

	@Override
	public void data(byte[] data) 
	{
		if(listener != null)
			listener.onData(data);		
	}

	@Override
	public void record(int columnNumber, String columnName, int dataType,
			String dataTypeName, String considerLossyCondition, String optimalType,
			int columnSize) 
	{
		if(listener != null)
			listener.onHeader(columnNumber, columnName, dataType, dataTypeName, considerLossyCondition, optimalType,
					columnSize);
	}

	// The name SslConfigHelper calls.
	public String config(String setting)
	{
		return decode(setting);
	}

}
