/*
 * Collects TLS settings, applies them to an SslContextConfig on start, and forwards that filter's
 * events to an optional ResultStreamHandler. Settings come from setters, resetDefaults and
 * getConfigValue, which reads a value for a bare key and stores one otherwise. start must run
 * before writeBytesWithFlags or writeBytesRange, both of which throw ProviderException while the
 * filter is null. The event callbacks and ByteTransport methods pass data, certificates, status,
 * connect and disconnect to the listener, and each does nothing when there is none.
 */
package SelveVik;

import java.util.Hashtable;

public class SslConfig extends ScriptSession implements ByteTransport, TlsEventListener {

	/**
	 * Null until the first start, then reused by every later start.
	 */
	private SslContextConfig portFilter;

	private boolean serverMode;
	private boolean clientAuth;
	private String hostFilter;
	private String signatureAlgorithms;
	private String ecdheCurves;
	private String keyExchangeGroups;
	private String signatureSchemes;
	private String keyShareGroups;
	private int maxFragmentSize;
	private CertificateEntry keyStore;
	/**
	 * Set true by onConnect and false by onDisconnect and resetDefaults.
	 */
	private boolean paused;

	private ResultStreamHandler listener = null;

	private boolean allowPlatformAes = true;
	private boolean allowWeakDhKeys = false;
	private boolean reuseSslSession = false;
	private boolean includeCertChain = false;
	private boolean logSslPackets = false;
	private boolean debugEnabled = false;
	private boolean enableRenegotiation = true;
	private int preferredDhBits = 2048;
	private int sslSecurityFlags = 0;
	private String alpnExtension = ""; // default to no ALPN
	private String caFilePaths = "/etc/ssl/ca-bundle.pem;/etc/pki/tls/certs/ca-bundle.crt;/etc/ssl/certs/ca-certificates.crt;/etc/pki/tls/cacert.pem";
	private String serverCaCerts = "";
	private EncoderOptions sessionParams = new EncoderOptions();
	private CertificateEntry trustedCert;
	private String caCerts = "";
	private String hostName = "";

	/**
	 * key becomes the listener only when it is a ResultStreamHandler. Any other object leaves
	 * listener null, so all events are dropped. resetDefaults fills the settings the field
	 * initializers leave unset.
	 */
	public SslConfig(Object key, Object manager) {
		super(manager);
		if (key instanceof ResultStreamHandler) {
			this.listener = (ResultStreamHandler) key;
		}

		resetDefaults();
	}

	public void setServerMode(boolean serverMode) {
		this.serverMode = serverMode;
	}

	public void setClientAuth(boolean clientAuth) {
		this.clientAuth = clientAuth;
	}

	public void setHostFilter(String hostFilter) {
		this.hostFilter = hostFilter;
	}

	public void setSignatureAlgorithms(String algorithms) {
		this.signatureAlgorithms = algorithms;
	}

	public void setEcdheCurves(String curves) {
		this.ecdheCurves = curves;
	}

	public void setKeyExchangeGroups(String groups) {
		this.keyExchangeGroups = groups;
	}

	public void setSignatureSchemes(String schemes) {
		this.signatureSchemes = schemes;
	}

	public void setKeyShareGroups(String groups) {
		this.keyShareGroups = groups;
	}

	/**
	 * The argument is stored as the size later passed to setMaxTransferBufferSize.
	 */
	public void isSimulable(int timeout) {
		this.maxFragmentSize = timeout;
	}

	public void setKeyStore(CertificateEntry keyStore) {
		this.keyStore = keyStore;
	}

	/**
	 * Only these fields are reset. The flags handled by getConfigValue, the listener and an
	 * existing filter keep their values.
	 */
	public void resetDefaults() {
		this.serverMode = true;
		this.clientAuth = false;
		this.hostFilter = "*";
		this.signatureAlgorithms =
			"sha512-ecdsa,sha512-rsa,sha512-dsa,sha384-ecdsa,sha384-rsa,sha384-dsa,sha256-ecdsa,sha256-rsa,sha256-dsa,sha224-ecdsa,sha224-rsa,sha224-dsa,sha1-ecdsa,sha1-rsa,sha1-dsa";
		this.ecdheCurves = "ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1";
		this.keyExchangeGroups =
			"ecdhe_x25519,ecdhe_secp256r1,ecdhe_secp384r1,ffdhe_2048,ffdhe_3072";
		this.signatureSchemes =
			"rsa_pss_sha256,rsa_pss_sha384,rsa_pss_sha512,rsa_pkcs1_sha256,rsa_pkcs1_sha384,rsa_pkcs1_sha512,ecdsa_secp256r1_sha256,ecdsa_secp384r1_sha384,ecdsa_secp521r1_sha512,ed25519,ed448";
		this.keyShareGroups =
			"ecdhe_x25519,ecdhe_x448,ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1,ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192";
		this.maxFragmentSize = 65535;
		this.paused = false;
		this.keyStore = null;
		this.trustedCert = null;
	}

	/**
	 * A second start re-applies the current settings to the same filter and attaches this object
	 * again.
	 */
	public void start() {
		applyConfig();
		portFilter.attach(this);
	}

	public void writeBytesWithFlags(byte[] buffer, int start, int length, int flags) {
		ensureInitialized();
		portFilter.writeChunk(buffer, start, length, flags);
	}

	public void writeBytesRange(byte[] buffer, int offset, int length) {
		ensureInitialized();
		portFilter.feedInput(buffer, offset, length);
	}

	@Override
	protected String getConfigValue(ConfigSetting key) throws ProviderException {
		if (key.matchesName("AllowPlatformAES")) {
			if (key.isBare()) {
				return "" + allowPlatformAes;
			} else {
				allowPlatformAes = key.getBoolean();
			}
		} else if (key.matchesName("AllowWeakDHKeys")) {
			if (key.isBare()) {
				return "" + allowWeakDhKeys;
			} else {
				allowWeakDhKeys = key.getBoolean();
			}
		} else if (key.matchesName("ReuseSSLSession")) {
			if (key.isBare()) {
				return "" + reuseSslSession;
			} else {
				reuseSslSession = key.getBoolean();
			}
		} else if (key.matchesName("SSLIncludeCertChain")) {
			if (key.isBare()) {
				return "" + includeCertChain;
			} else {
				includeCertChain = key.getBoolean();
			}
		} else if (key.matchesName("LogSSLPackets")) {
			if (key.isBare()) {
				return "" + logSslPackets;
			} else {
				logSslPackets = key.getBoolean();
			}
		} else if (key.matchesName("DebugEnabled")) {
			if (key.isBare()) {
				return "" + debugEnabled;
			} else {
				debugEnabled = key.getBoolean();
			}
		} else if (key.matchesName("EnableRenegotiation")) {
			if (key.isBare()) {
				return "" + enableRenegotiation;
			} else {
				enableRenegotiation = key.getBoolean();
			}
		} else if (key.matchesName("PreferredDHGroupBits")) {
			if (key.isBare()) {
				return "" + preferredDhBits;
			} else {
				preferredDhBits = key.getInt();
			}
		} else if (key.matchesName("SSLSecurityFlags")) {
			if (key.isBare()) {
				return "" + sslSecurityFlags;
			} else {
				sslSecurityFlags = key.getInt();
			}
		} else if (key.matchesName("ALPNExtension")) {
			if (key.isBare()) {
				return alpnExtension;
			} else {
				alpnExtension = key.getValue();
			}
		} else if (key.matchesName("RecvALPNExtension") && key.isBare()) {
			// The negotiated ALPN comes from the filter's property snapshot, and is empty before
			// start or when none was negotiated.
			if (portFilter != null) {
				Hashtable info = portFilter.snapshotProperties();
				return info.containsKey("SSLNegotiatedALPN") ? (String) HashtableUtil.getValue(info, "SSLNegotiatedALPN") : "";
			} else {
				return "";
			}
		} else if (key.matchesName("CACertFilePaths")) {
			if (key.isBare()) {
				return caFilePaths;
			} else {
				caFilePaths = key.getValue();
			}
		} else if (key.matchesName("SSLServerCACerts")) {
			if (key.isBare()) {
				return serverCaCerts;
			} else {
				serverCaCerts = key.getValue();
			}
		} else if (key.matchesName("SSLCACerts")) {
			if (key.isBare()) {
				return caCerts;
			} else {
				caCerts = key.getValue();
			}
		} else if (key.matchesName("HostName")) {
			if (key.isBare()) {
				return hostName;
			} else {
				hostName = key.getValue();
			}
		} else if (key.matchesName("CheckTrustedAuthType") && key.isBare()) {
			if (portFilter != null) {
				Hashtable info = portFilter.snapshotProperties();
				if (info.containsKey("SSLNegotiatedKeyExchange")) {
					return (String) HashtableUtil.getValue(info, "SSLNegotiatedKeyExchange");
				}
			}
			return "";
		} else {
			return super.getConfigValue(key);
		}

		// Reached after each branch that stores a value.
		return "";
	}

	private void ensureInitialized() {
		if (portFilter == null) {
			throw new ProviderException("SSLPortFilter is not Initialized. Please call StartSSL first.");
		}
	}

	private void applyConfig() {
		// The filter is made once, so server mode and security flags changed after the first start
		// are not applied.
		// SslContextConfig takes the client mode, the opposite of serverMode.
		if (portFilter == null) {
			portFilter = new SslContextConfig(!serverMode, sslSecurityFlags);
		}

		// Apply the configuration. The host filter, the preferred DH group size and the CA file
		// paths have no setting in the platform engine: it checks names, DH sizes and the default
		// trust store itself.
		portFilter.setDirectMode(clientAuth);
		portFilter.setTls12SignatureAlgorithms(signatureAlgorithms);
		portFilter.setTls12SupportedGroups(ecdheCurves);
		portFilter.setTls13KeyShareGroups(keyExchangeGroups);
		portFilter.setTls13SignatureAlgorithms(signatureSchemes);
		portFilter.setTls13SupportedGroups(keyShareGroups);
		portFilter.setMaxTransferBufferSize(maxFragmentSize);
		portFilter.setPrivateCertificate(keyStore);
		portFilter.setAllowPlatformAes(allowPlatformAes);
		portFilter.setAllowWeakDhKeys(allowWeakDhKeys);
		portFilter.setKeepAliveFlag(reuseSslSession);
		portFilter.setSslRequireClientAuth(includeCertChain);
		portFilter.setLogSslPackets(logSslPackets);
		portFilter.setSslDebugEnabled(debugEnabled);
		portFilter.setSslRenegotiation(enableRenegotiation);
		portFilter.setAlpnExtension(alpnExtension);
		portFilter.setSignatureGroup(serverCaCerts);
		portFilter.setSslOptions(sessionParams);
		portFilter.setCipherAlgorithms(caCerts);
		portFilter.setServerName(hostName);
	}

	/**
	 * Forwarded to the listener as fail.
	 */
	public void handleStatus(int errorCode, String errorMessage) {
		// pass diagnostic back to the caller
		if (listener != null) {
			listener.fail(errorCode, errorMessage);
		}
	}

	/**
	 * Forwarded to the listener's writeBytes, whereas onRecordData below goes to writeChunk.
	 */
	public void deliverData(byte[] buffer, int offset, int len) {
		if (listener != null) {
			listener.writeBytes(buffer, offset, len);
		}
	}

	public void onRecordData(byte[] buffer, int offset, int len) {
		if (listener != null) {
			listener.writeChunk(buffer, offset, len);
		}
	}

	public void onConnect() {
		paused = true;
		// pass connection success back to the caller
		if (listener != null) {
			listener.open();
		}
	}

	public void onDisconnect() {
		paused = false;
		// pass connection closure back to the caller
		if (listener != null) {
			listener.close();
		}
	}

	@Override
	public void onServerCertificate(byte[] certData, String subjectDn, String keyAlgorithm, String timestamp, boolean[] status) {
		if (listener != null) {
			// a certificate equal to the trusted one is accepted
			if (trustedCert != null && !status[0]) {
				byte[] cert = trustedCert.getCertificateBytes();
				if (cert.length > 0 && StringUtil.bytesEqual(cert, certData)) {
					status[0] = true;
				}
			}

			// Server mode reports the certificate through onCertificate, client mode through
			// writeBlob.
			if (serverMode) {
				listener.onCertificate(certData, subjectDn, keyAlgorithm, timestamp, status);
			} else {
				listener.writeBlob(certData, subjectDn, keyAlgorithm, timestamp, status);
			}
		}
	}

	@Override
	public void onTlsStatus(String payload) {
		if (listener != null) {
			listener.onTlsStatus(payload);
		}
	}

	@Override
	public int read(byte[] buffer, int offset, int len) throws ProviderException {
		int nsize = len;

		deliverData(buffer, offset, nsize);
		return nsize;
	}

	@Override
	public void write(byte[] buffer, int offset, int len, int compress, int sink) throws ProviderException {
		onRecordData(buffer, offset, len);
	}

	@Override
	public void writeBytes(byte[] buffer) {
	}

	/**
	 * The failure's code and message reach the listener through handleStatus.
	 */
	@Override
	public void setFailure(ProtocolException cause) {
		handleStatus(cause.getErrorCode(), cause.getMessage());
	}

	/**
	 * flush signals a connection, which marks paused and opens the listener.
	 */
	@Override
	public void flush() {
		onConnect();
	}

	@Override
	public void reset() {
		waitRemaining();
	}

	/**
	 * The mode is ignored, and the call signals a disconnect.
	 */
	@Override
	public void setBlocking(boolean mode) {
		onDisconnect();
	}
}
