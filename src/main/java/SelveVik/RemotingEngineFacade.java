/*
 * Wraps a RemotingEngine that reports back through this object, and relays each engine callback to
 * an optional DatabaseEventSink under a differently named notify method. The constructor builds
 * the engine with this facade as its callback target, and also as its lock unless another lock
 * object is given, then applies fixed defaults. Configuration goes through addRule, addEntry and
 * getValue, which turn a ProtocolException from the engine into CryptoRuntimeException.
 */
package SelveVik;

public class RemotingEngineFacade implements RemotingProtocol {
	private RemotingEngine parser = null;
	private DatabaseEventSink listener = null;

	public RemotingEngineFacade() {
		this(null);
	}

	public RemotingEngineFacade(DatabaseEventSink listener) {
		this(listener, null);
	}

	public RemotingEngineFacade(DatabaseEventSink listener, Object syncObj) {
		this.listener = listener;
		try {
			parser = new RemotingEngine(this, syncObj == null ? this : syncObj);
			// The defaults are applied with initializing set, and it is cleared afterwards; a
			// ProtocolException from any setter is ignored and skips the setters after it.
			parser.initializing = true;
			parser.setActive(false);
			parser.setPort(0);
			parser.setLocalHost("");
			parser.setOptions(0);
			parser.setTimeout(0x3c);
		} catch (ProtocolException ex) {
		}
		parser.initializing = false;
	}

	public void addRule(String settings) {
		try {
			// The whole settings string becomes one CertStoreConfig entry on the engine.
			parser.addConfig(new CertStoreConfig(settings));
		} catch (ProtocolException ex) {
			throw new CryptoRuntimeException(ex);
		}
	}

	public void addEntry(int mode, String input, String output, String format) {
		try {
			// The four arguments go to a CertStoreConfig unchanged and in the same order.
			parser.addConfig(new CertStoreConfig(mode, input, output, format));
		} catch (ProtocolException ex) {
			throw new CryptoRuntimeException(ex);
		}
	}

	public String getValue(String variable) {
		try {
			// The variable name is passed to the engine's config lookup; a failure comes back as
			// CryptoRuntimeException.
			return parser.config(variable);
		} catch (ProtocolException ex) {
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * @see RemotingProtocol#sendErrorPacket(int, String)
	 */
	@Override
	public void sendErrorPacket(int errno, String msg) {
		// With no listener every callback is dropped; each relay maps to exactly one notify
		// method, here notifyEvent.
		if (listener != null)
			listener.notifyEvent(errno, msg);
	}

	/**
	 * @see RemotingProtocol#sendLogin(String, int, String)
	 */
	@Override
	public void sendLogin(String text, int seevtyp, String exptyp) {
		if (listener != null)
			listener.notifyTableEvent(text, seevtyp, exptyp);
	}

	/**
	 * @see RemotingProtocol#sendStatus(int, String)
	 */
	@Override
	public void sendStatus(int severity, String message) {
		if (listener != null)
			listener.notifyTrace(severity, message);
	}

	/**
	 * @see RemotingProtocol#sendNotice(int, String)
	 */
	@Override
	public void sendNotice(int numErrors, String message) {
		if (listener != null)
			listener.notifyCommand(numErrors, message);
	}

	/**
	 * @see RemotingProtocol#sendSelectDatabase(String, int)
	 */
	@Override
	public void sendSelectDatabase(String word, int numErrors) {
		if (listener != null)
			listener.notifyIndexEvent(word, numErrors);
	}

	/**
	 * @see RemotingProtocol#sendFieldInfo(int, String, String)
	 */
	@Override
	public void sendFieldInfo(int word, String pron, String definition) {
		if (listener != null)
			listener.notifyColumnEvent(word, pron, definition);
	}

	/**
	 * @see RemotingProtocol#sendProcedureCall(String, int, String, int, String,
	 *      int[])
	 */
	@Override
	public void sendProcedureCall(String name, int type, String vendor, int maxRequests, String cacheNone,
			int[] neighbourPorts) {
		// The port array is passed as is, not copied.
		if (listener != null)
			listener.notifyTriggerEvent(name, type, vendor, maxRequests, cacheNone, neighbourPorts);
	}

	/**
	 * @see RemotingProtocol#sendQuery(String, int, String, int, String)
	 */
	@Override
	public void sendQuery(String socType, int protoNum, String canonName, int status, String errStr) {
		if (listener != null)
			listener.notifyJoinEvent(socType, protoNum, canonName, status, errStr);
	}

	/**
	 * @see RemotingProtocol#sendPrepare(String, int, String, int, String, int,
	 *      int)
	 */
	@Override
	public void sendPrepare(String family, int type, String hwType, int name, String service, int headerFromLen,
			int headerToLen) {
		if (listener != null)
			listener.notifyRangeEvent(family, type, hwType, name, service, headerFromLen, headerToLen);
	}

	/**
	 * @see RemotingProtocol#storeEntry(byte[], String, String, String,
	 *      boolean[])
	 */
	@Override
	public void onCertificate(byte[] epPayload, String keyHandle, String svcefnum, String dpdresrap, boolean[] freezePeriod) {
		// The boolean array is passed by reference, so any element the listener sets is visible to
		// the caller.
		if (listener != null)
			listener.notifyBlobEvent(epPayload, keyHandle, svcefnum, dpdresrap, freezePeriod);
	}

	/**
	 * @see RemotingProtocol#onTlsStatus(String)
	 */
	@Override
	public void onTlsStatus(String message) {
		if (listener != null)
			listener.notifyStatement(message);
	}

	// The names SslConfigHelper calls.
	public String config(String setting) { return getValue(setting); }
	/**
	 * A certificate file path is stored through addRule as one CertStoreConfig built from the path
	 * string.
	 */
	public void loadServerCertFile(String path) { addRule(path); }
	public void setServerCert(int storeType, String store, String password, String subject) { addEntry(storeType, store, password, subject); }
}
