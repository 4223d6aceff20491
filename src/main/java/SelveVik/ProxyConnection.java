/*
 * Adapts an FTP client engine to the AS2 sender component by subclassing As2SenderEngine and
 * holding an FtpClientEngine in driver. Connection, host, path, timeout, certificate and proxy
 * settings are forwarded to that engine. Events arriving through the listener methods are relayed
 * to an AuditLogSink when the constructor's first argument is one, and dropped otherwise. reset
 * discards the engine and builds a new one.
 */
package SelveVik;

public class ProxyConnection extends As2SenderEngine implements ProxyEventListener, FtpClientListener {
	private FtpClientEngine driver = null;
	private AuditLogSink listener21 = null;
	private boolean initialized = false;
	private boolean calculateProcessingPercentDone = false;
	private boolean logonAfterProcessing = false;

	public ProxyConnection(Object obj, Object obj1) {
		super(new NoOpTlsEventListener(), obj1);
		onCancel("1.0"); // the version header value (As2SenderEngine.onCancel sets as2Version)
		// The engine receives this object as its first argument, together with the same second
		// argument given to the base constructor.
		driver = new FtpClientEngine(this, obj1);
		try {
			driver.setTransferMode(2);
			driver.setSecurityMode(3);
			// Uses super.getTimeout because the overridden getTimeout reads from the driver and
			// would only echo the new engine's own value. Exceptions from this setup are ignored,
			// so construction completes.
			setTimeout(super.getTimeout()); // the base component's default
		} catch (Exception _ex) {
		}
		if (obj instanceof AuditLogSink) {
			listener21 = (AuditLogSink) obj;
		}
	}

	@Override
	protected String getConfigValue(PropertyAccessor attribute) {
		// For each recognised name, a bare attribute returns the current value as text. Otherwise
		// the value is applied and control falls through to return an empty string.
		if (attribute.matchesName("LogFilename")) {
			if (attribute.isBare()) {
				return getLogFileName();
			}

			setLogFileName(attribute.getValue());
		} else if (attribute.matchesName("CalculateProcessingPercentDone")) {
			if (attribute.isBare()) {
				return ""+calculateProcessingPercentDone;
			}

			calculateProcessingPercentDone = attribute.getBoolean();
		} else if (attribute.matchesName("LogonAfterProcessing")) {
			if (attribute.isBare()) {
				// Unlike CalculateProcessingPercentDone, which yields lowercase true or false
				// through string concatenation, this option answers True or False capitalised.
				return logonAfterProcessing ? "True" : "False";
			}

			logonAfterProcessing = attribute.getBoolean();
		} else if (attribute.matchesName("Timeout")) {
			if (attribute.isBare()) {
				return ""+driver.getTimeout();
			}

			driver.setTimeout(attribute.getInt());
		} else if (attribute.matchesName("MaskSensitiveData")
				|| attribute.matchesName("MaskSensitive")) {
			if (attribute.isBare()) {
				return ""+driver.isMaskSensitive();
			}

			driver.setMaskSensitive(attribute.getBoolean());
		} else if (attribute.matchesName("LogOptions")) {
			return super.getConfigValue(attribute);
		} else if (attribute.matchesName("LogDebug")) {
			return super.getConfigValue(attribute);
		} else {
			// Names not listed here are answered by the engine's own configuration handler.
			return driver.handleConfig(attribute);
		}

		return "";
	}

	@Override
	protected void initHeaderKeywords() {
		// The AS3 header names are assigned before delegating, so they are already in place while
		// super.initHeaderKeywords runs.
		fromHeaderName = "AS3-From";
		toHeaderName = "AS3-To";
		versionHeaderName = "AS3-Version";
		super.initHeaderKeywords();
	}

	public void setVersion(String version) {
		onCancel(version);
	}

	public void setTo(String to) {
		setAs2To(to);
	}

	@Override
	public void onConnectionStatus(String label, int type, String text) {
		if (listener21 != null) {
			listener21.writeEntry(label, type, text);
		}
	}

	@Override
	public void logMessage(int level, String message) {
		if (listener21 != null) {
			listener21.setTag(level, message);
		}
	}

	@Override
	public void reset() {
		super.reset();
		onCancel("1.0");
		initialized = false;
		// A new engine replaces the old one, so settings applied through the old driver, such as
		// host, port and certificates, are not reapplied to it. The timeout becomes 60 rather than
		// the base default that the constructor uses.
		driver = new FtpClientEngine(this, syncObject);
		try {
			driver.setTransferMode(2);
			driver.setSecurityMode(3);
			setTimeout(60);
		} catch (Exception _ex) {
		}
	}

	public void connect() throws ProviderException {
		driver.connect();
	}

	@Override
	public void disconnect() throws ProviderException {
		driver.disconnect();
	}

	@Override
	public boolean isConnected() {
		return driver.isConnected();
	}

	public void setRemote(boolean remote) throws ProviderException {
		driver.setConnected(remote);
	}

	public String getSource() {
		return driver.getSource();
	}

	public void setSource(String source) {
		driver.setSource(source);
	}

	public String getPath() {
		return driver.getPath();
	}

	public void setPath(String path) {
		driver.setPath(path);
	}

	public String getHost() {
		return driver.getHost();
	}

	@Override
	public void setHost(String host) throws ProviderException {
		driver.setHost(host);
	}

	public int getPort() {
		return driver.getPort();
	}

	public void setPort(int port) throws ProviderException {
		driver.setPort(port);
	}

	@Override
	public int getTimeout() {
		return driver.getTimeout();
	}

	@Override
	public void setTimeout(int timeout) {
		// driver is null until the constructor assigns it, for example if this override is reached
		// while the base constructor is still running.
		if (driver != null) {
			driver.setTimeout(timeout);
		}
	}

	@Override
	public void setEventsEnabled(boolean flag) throws ProviderException {
		// The base flag is updated first, then mirrored to the engine when one exists.
		super.setEventsEnabled(flag);
		if (driver != null) {
			driver.setEventsEnabled(flag);
		}
	}

	@Override
	public void onDirectoryEntry(String label, String content, boolean overwrite,
			long size, String data) {
		if (listener21 != null) {
			listener21.writeRecord(label, content, overwrite, size, data);
		}
	}

	@Override
	public void onTransferEnd(int value) {
		if (listener21 != null) {
			listener21.setLevel(value);
		}
	}

	@Override
	public void onProtocolTrail(int id, String value) {
		if (listener21 != null) {
			listener21.setLabel(id, value);
		}
	}

	@Override
	public void onTransferStart(int id) {
		if (listener21 != null) {
			listener21.setFlags(id);
		}
	}

	@Override
	public void onTransferProgress(int size, long id, int name, byte[] data) {
		if (listener21 != null) {
			listener21.writeBlock(size, id, name, data);
		}
	}

	@Override
	public void onTlsStatus(String message) {
		if (listener21 != null) {
			listener21.onTlsStatus(message);
		}
	}

	@Override
	public void onServerCertificate(byte[] item, String event, String sensor,
			String value, boolean[] type) {
		if (listener21 != null) {
			listener21.onCertificate(item, event, sensor, value, type);
		}
	}

	@Override
	public void store(String data, byte[] key) {
		if (listener21 != null) {
			listener21.writeBytes(data, key);
		}
	}

	public void setProxy(ProxyConfig config) throws ProviderException {
		if (driver != null) {
			driver.setFirewall(config);
		}
	}

	/**
	 * Returns null when no engine exists, and setProxy and setLogEnabled likewise do nothing then.
	 * The other accessors dereference driver directly.
	 */
	public ProxyConfig getProxy() {
		return driver != null ? driver.getFirewall() : null;
	}

	public void setLogEnabled(boolean flag) throws ProviderException {
		if (driver != null) {
			driver.enableLogging(flag);
		}
	}

	public void setCertificate(CertificateEntry entry) throws ProviderException {
		driver.setClientCertificate(entry);
	}

	public CertificateEntry getCertificate() {
		return driver.getClientCertificate();
	}

	public void setServerCertificate(CertificateEntry obj) throws ProviderException {
		driver.setSslAcceptServerCert(obj);
	}

	public CertificateEntry getServerCertificate() {
		return driver.getSslAcceptServerCert();
	}

	public int getSecurityMode() {
		return driver.getSecurityMode();
	}

	public void setSecurityMode(int capacity) throws ProviderException {
		driver.setSecurityMode(capacity);
	}
}
