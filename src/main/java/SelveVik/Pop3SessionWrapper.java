/*
 * Wraps a ValuePair session whose events come back to this object, which forwards them to an
 * optional FrameListener. Construction sets default options inside an initializing phase, exec
 * reads a configuration value by name, and provider errors surface as ErrorCodeException.
 */
package SelveVik;

public class Pop3SessionWrapper implements Pop3Events {
	private ValuePair session = null;
	private FrameListener listener = null;

	public Pop3SessionWrapper() {
		this(null);
	}

	public Pop3SessionWrapper(FrameListener listener) {
		this(listener, null);
	}

	public Pop3SessionWrapper(FrameListener listener, Object callback) {
		this.listener = listener;
		try {
			// Without an explicit callback, the wrapper itself serves as both callback and event
			// sink.
			session = new ValuePair(this, callback == null ? this : callback);
			// The initializing flag is cleared after the defaults are set; a provider error from
			// construction or a setter is rethrown unchecked.
			session.initializing = true;
			session.onStatus(false);
			// Put options here:
			session.setLogLevel(0);
			session.setFileName("");

		} catch (ProviderException ex) {
			throw new ErrorCodeException(ex);
		}
		session.initializing = false;
	}

	public String exec(final String method) {
		try {
			return session.getConfigValueByName(method);
		} catch (ProviderException ex) {
			throw new ErrorCodeException(ex);
		}
	}

	/***************************************************************************
	 * Events and listeners
	 **************************************************************************/
	@Override
	public void status(int code, String message) {
		// Every event is dropped silently when no listener was given. status goes to onError, data
		// to onBinary and record to onDetailedError.
		if (listener != null)
			listener.onError(code, message);
	}

	@Override
	public void data(byte[] payload) {
		if (listener != null)
			listener.onBinary(payload);
	}

	@Override
	public void record(int errorNumber, String errorText, int errorLevel, String category,
			String programSource, String programName, int lineNumber) {
		if (listener != null)
			listener.onDetailedError(errorNumber, errorText, errorLevel, category, programSource,
					programName, lineNumber);
	}

}
