package SelveVik;

/**
 * Wraps a connection engine and forwards its events to an optional listener.
 */
public class GoogleCloudConnectionFacade implements GoogleCloudConnectionListener {
	/**
	 * May stay null if construction throws, and the line after the try would then fail.
	 */
	private GoogleCloudConnection engine;
	private ExtendedResultSink listener;

	/**
	 * Default constructor
	 */
	public GoogleCloudConnectionFacade() {
		this(null);
	}

	/**
	 * Constructs a new client with the notification listener instance. The
	 * listener is optional, and may be null.
	 */
	public GoogleCloudConnectionFacade(ExtendedResultSink settings) {
		this(settings, null);
	}

	/**
	 * Constructs a new client with the notification listener instance. The listener
	 * is optional, and may be null.
	 */
	public GoogleCloudConnectionFacade(ExtendedResultSink owner, Object sink) {
		engine = null;
		listener = null;

		listener = owner;
		try {
			// A null sink makes this client both the event handler and the sink.
			engine = new GoogleCloudConnection(this, (sink == null) ? this : sink);
			// The initializing flag is set around the defaults and cleared even when one of the
			// setters throws.
			engine.initializing = true;
			engine.setActive(false);
			engine.setBufferSize(0);
			engine.setLocalHost("");
			engine.setUserAgent("");
			engine.setLocalPort(0);
			engine.setCannedAcl(0);
			engine.setEndpoint("");
			engine.setUseSsl(false);
			engine.setRegion("");
			// Default locale "us" and 60-second timeout; all other settings start empty, zero or
			// disabled.
			engine.setRegion("us");
			engine.setMaxRetries(0);
			engine.setTimeoutSeconds(60);
		} catch (ProtocolException dcae) {
			// dont think there is anything here to hang onto anyway
		}
		// If the engine constructor threw, engine is null here and this line throws a
		// NullPointerException.
		engine.initializing = false;
	}

	/**
	 * Sets the certificate on the engine. Failures are rethrown as a runtime
	 * exception.
	 * 
	 * @param secret Certificate content
	 */
	public void execute(String secret) {
		try {
			engine.setCertStore(new CertStoreConfig(secret));
		} catch (ProtocolException exc) {
			// Checked protocol errors are rethrown unchecked, so callers need no throws clause.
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
	 * @param secret   Content to set
	 */
	public void executeWith(int type, String alias, String variable, String secret) {
		try {
			engine.setCertStore(new CertStoreConfig(type, alias, variable, secret));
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
			listener.onStartTransfer(current);
	}

	/**
	 * Forwards a message code and text to the listener.
	 */
	@Override
	public void onMessage(int primary, String secondary) {
		if (listener != null)
			listener.onError(primary, secondary);
	}

	/**
	 * Forwards a set of flags to the listener.
	 */
	@Override
	public void onFlags(int code, int len, boolean[] bf) {
		if (listener != null)
			listener.onConfirm(code, len, bf);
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
			listener.onHeader(alias, value);
	}

	/**
	 * Forwards a code and two strings to the listener.
	 */
	@Override
	public void onResponse(int group, String uid, String value) {
		if (listener != null)
			listener.onCommand(group, uid, value);
	}

	/**
	 * Forwards an event to the listener.
	 */
	@Override
	public void onTransferEvent(int primary, String secondary, String type, long time, String messageId, String asset,
			String value) {
		if (listener != null)
			listener.onListEntry(primary, secondary, type, time, messageId, asset, value);
	}

	/**
	 * Forwards counter values to the listener.
	 */
	@Override
	public void onCounters(int scale, long which, long prev, int elapsed) {
		if (listener != null)
			listener.onProgress(scale, which, prev, elapsed);
	}

	/**
	 * Forwards an entry to be stored to the listener.
	 */
	@Override
	public void onContent(byte[] type, String tag, String topic, String messageId, boolean[] data) {
		if (listener != null)
			listener.onServerAuthentication(type, tag, topic, messageId, data);
	}

	/**
	 * Forwards a notification text to the listener.
	 */
	@Override
	public void onTlsStatus(String payload) {
		if (listener != null)
			listener.onLog(payload);
	}

	/**
	 * Forwards a status code to the listener.
	 */
	@Override
	public void onStatus(int primary) {
		if (listener != null)
			listener.onEndTransfer(primary);
	}

	/**
	 * Forwards a data block to the listener.
	 */
	@Override
	public void onData(int which, long code, int reason, byte[] vec) {
		if (listener != null)
			listener.onTransfer(which, code, reason, vec);
	}
}
