package SelveVik;

/**
 * Wraps a As4Server preset to fixed defaults and forwards its callbacks to an
 * optional As4SettingsListener.
 */
public class As4Settings implements As4ServerListener {
	private As4Server as4 = null;
	private As4SettingsListener logger = null;

	public As4Settings() {
		this(null);
	}

	/**
	 * Creates a new instance of the helper
	 * 
	 * @param logger
	 *            If set, an As4SettingsListener for messages while running
	 */
	public As4Settings(As4SettingsListener logger) {
		this(logger, null);
	}

	/**
	 * Creates a new instance of the helper
	 * 
	 * @param logger
	 *            If set, an As4SettingsListener for messages while running
	 * @param listener
	 *            The owner passed to the handler; this instance if null
	 */
	public As4Settings(As4SettingsListener logger, Object listener) {
		this.logger = logger;
		// A ProtocolException during setup is swallowed. The settings applied before the failing
		// call stay in place.
		try {
			this.as4 = new As4Server(this, listener == null ? this
					: listener);
			// Setup runs with initializing set so the handler can tell default setup apart from
			// user changes. The flag is cleared even when setup throws, but an exception raised in
			// the constructor leaves as4 null and the clear then throws.
			this.as4.initializing = true;
			this.as4.setActive(false);
			this.as4.setAgreementRef("");
			this.as4.setConversationId("");
			this.as4.setEncryptionCert("");
			this.as4.setEncryptionAlgorithm("AES128GCM");
			this.as4.setFromId("");
			this.as4.setFromRole("");
			this.as4.setMessageId("");
			this.as4.setTimeout(0);
			this.as4.setRetryCount(0);
			this.as4.setToId("");
			this.as4.isValidCharacterSet("");
			this.as4
					.setService("http://docs.oasis-open.org/ebxml-msg/as4/200902/service");
			this.as4
					.setAction("http://docs.oasis-open.org/ebxml-msg/as4/200902/action");
			this.as4.setToRole("");
			this.as4.setSignatureHash("sha-256");
		} catch (ProtocolException e) {
		}
		this.as4.initializing = false;
	}

	
	public String decodeValue(String encrypted) {
		try {
			return this.as4.getConfigValueByName(encrypted);
		} catch (ProtocolException e) {
			// This converts the checked ProtocolException so that callers need not declare it.
			throw new CryptoRuntimeException(e);
		}
	}

	/**
	 * Passes a log message to the logger, if set
	 * 
	 * @param level
	 *            The log level
	 * @param message
	 *            The log message
	 */
	@Override
	public void onStatus(int level, String message) {
		if (this.logger != null) {
			this.logger.onCode(level, message);
		}
	}

	/**
	 * Passes a property change to the logger, if set
	 */
	@Override
	public void onMessage(String feature, String message) {
		if (this.logger != null) {
			this.logger.setProperty(feature, message);
		}
	}

	/**
	 * Passes the text data to the logger, if set
	 */
	@Override
	public void onNotice(String feature, String host, String caption,
			String description) {
		if (this.logger != null) {
			this.logger.setFeature(feature, host, caption, description);
		}
	}

	/**
	 * Passes the bytes to the logger, if set
	 */
	@Override
	public void onData(String feature, String hostname, String description,
			byte[] rq) {
		if (this.logger != null) {
			this.logger.setBinary(feature, hostname, description, rq);
		}
	}

	/**
	 * Passes the flags to the logger, if set
	 */
	@Override
	public void onBlock(String feature, String[] names,
			String description, boolean[] rq) {
		if (this.logger != null) {
			this.logger.setFlags(feature, names, description, rq);
		}
	}

	// The names SslConfigHelper calls; the certificate is the one the server must present.
	public String config(String setting) { return decodeValue(setting); }

	public void loadServerCertFile(String path) {
		try {
			this.as4.setCertStore(new CertStoreConfig(path));
		} catch (ProtocolException e) {
			throw new CryptoRuntimeException(e);
		}
	}

	public void setServerCert(int storeType, String store, String password, String subject) {
		try {
			this.as4.setCertStore(new CertStoreConfig(storeType, store, password, subject));
		} catch (ProtocolException e) {
			throw new CryptoRuntimeException(e);
		}
	}
}
