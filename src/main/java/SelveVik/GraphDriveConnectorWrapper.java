package SelveVik;

/**
 * Wraps a connection engine and forwards its events to an optional listener.
 */
public class GraphDriveConnectorWrapper implements GraphDriveConnectorListener {
	/**
	 * May stay null if construction throws, and the line after the try would then fail.
	 */
	private GraphDriveConnector engine;
	private GraphDriveConnectorWrapperListener listener;

	/**
	 * Default constructor
	 */
	public GraphDriveConnectorWrapper() {
		this(null);
	}

	/**
	 * Constructs a new client with the notification listener instance. The
	 * listener is optional, and may be null.
	 */
	public GraphDriveConnectorWrapper(GraphDriveConnectorWrapperListener settings) {
		this(settings, null);
	}

	/**
	 * Constructs a new client with the notification listener instance. The listener
	 * is optional, and may be null.
	 */
	public GraphDriveConnectorWrapper(GraphDriveConnectorWrapperListener data, Object owner) {
		engine = null;
		listener = null;

		listener = data;
		try {
			// A null owner makes this client both the event handler and the owner passed to the
			// engine.
			engine = new GraphDriveConnector(this, (owner == null) ? this : owner);
			engine.initializing = true;
			engine.setActive(false);
			engine.setLocalHost("");
			engine.setLocalPort(0);
			engine.setRemoteHost("");
			engine.setUseSsl(false);
			engine.setRemotePort(0);
			// Defaults: disabled, no host, port 0, no SSL, no retries and a 60-second timeout.
			engine.setTimeoutSeconds(60);
		} catch (ProtocolException dcae) {
			// dont think there is anything here to hang onto anyway
		}
		// initializing is cleared even if a setter threw; if the constructor threw, engine is null
		// and this throws.
		engine.initializing = false;
	}

	/**
	 * Sets the certificate on the engine. Failures are rethrown as a runtime
	 * exception.
	 * 
	 * @param cert Certificate content
	 */
	public void execute(String cert) {
		try {
			engine.setCertStore(new CertStoreConfig(cert));
		} catch (ProtocolException exc) {
			// Checked protocol errors are rethrown unchecked.
			throw new CryptoRuntimeException(exc);
		}
	}

	/**
	 * Sets the certificate on the engine. Failures are rethrown as a runtime
	 * exception.
	 * 
	 * @param type     Certificate type
	 * @param alias    Alias text
	 * @param variable Variable text
	 * @param cert     Content to set
	 */
	public void executeWith(int type, String alias, String variable, String cert) {
		try {
			engine.setCertStore(new CertStoreConfig(type, alias, variable, cert));
		} catch (ProtocolException exc) {
			throw new CryptoRuntimeException(exc);
		}
	}

	/**
	 * Returns a named configuration string setting. Throws a runtime exception to
	 * indicate that the value could not be obtained.
	 * 
	 * @param alias Name of the setting to query
	 */
	public String queryString(String alias) {
		try {
			return engine.getConfigValueByName(alias);
		} catch (ProtocolException exc) {
			throw new CryptoRuntimeException(exc);
		}
	}

	/**
	 * Forwards the progress value to the listener.
	 */
	@Override
	public void onProgress(int current) {
		// Every callback is dropped silently when no listener was given.
		if (listener != null)
			listener.onProgress(current);
	}

	/**
	 * Forwards a message code and text to the listener.
	 */
	@Override
	public void onMessage(int primary, String secondary) {
		if (listener != null)
			listener.onMessage(primary, secondary);
	}

	/**
	 * Forwards a set of flags to the listener.
	 */
	@Override
	public void onFlags(int code, int len, boolean[] bf) {
		if (listener != null)
			listener.onFlags(code, len, bf);
	}

	/**
	 * Forwards a name/value pair to the listener.
	 * 
	 * @param alias Name/value pair alias text
	 * @param value Name/value pair content
	 */
	@Override
	public void onPair(String alias, String value) {
		if (listener != null)
			listener.onPair(alias, value);
	}

	/**
	 * Forwards a code and two strings to the listener.
	 */
	@Override
	public void onResponse(int group, String uid, String value) {
		if (listener != null)
			listener.onTriple(group, uid, value);
	}

	/**
	 * Forwards counter values to the listener.
	 */
	@Override
	public void onCounters(int scale, long which, long prev, int elapsed) {
		if (listener != null)
			listener.onCounters(scale, which, prev, elapsed);
	}

	/**
	 * Forwards an entry to be stored to the listener.
	 */
	@Override
	public void onContent(byte[] type, String tag, String topic, String messageId, boolean[] data) {
		if (listener != null)
			listener.storeEntry(type, tag, topic, messageId, data);
	}

	/**
	 * Forwards a notification text to the listener.
	 */
	@Override
	public void onTlsStatus(String payload) {
		if (listener != null)
			listener.notifyMessage(payload);
	}

	/**
	 * Forwards a status code to the listener.
	 */
	@Override
	public void onStatus(int primary) {
		if (listener != null)
			listener.onStatus(primary);
	}

	/**
	 * Forwards a data block to the listener.
	 */
	@Override
	public void onData(int which, long code, int reason, byte[] vec) {
		if (listener != null)
			listener.onData(which, code, reason, vec);
	}

	// The names SslConfigHelper calls.
	public String config(String setting) { return queryString(setting); }
	public void loadServerCertFile(String path) { execute(path); }
	public void setServerCert(int storeType, String store, String password, String subject) { executeWith(storeType, store, password, subject); }
}
