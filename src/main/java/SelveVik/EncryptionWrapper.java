/*
 * Creates a SmimeMailSender that reports back to this wrapper, fills it with defaults while its
 * initializing flag is set, then clears the flag. The public methods pass through to the sender
 * and rethrow its ProtocolException as the unchecked CryptoRuntimeException. The sender's
 * callbacks arrive through the SmimeMailSenderListener methods, which this class forwards under
 * other names to the EncryptionWrapperListener.
 */
package SelveVik;

/**
 * Sets up a SmimeMailSender with fixed defaults and relays every SmimeMailSenderListener callback to an optional
 * listener.
 */
public class EncryptionWrapper implements SmimeMailSenderListener {
	// ======================================================================
	// VARIABLES
	// ======================================================================
	private EncryptionWrapperListener listener = null;
	/**
	 * Created by the constructor and used by every public method.
	 */
	private SmimeMailSender engine = null;
		
	// ======================================================================
	// CONSTRUCTOR
	// ======================================================================
	public EncryptionWrapper() {
		this(null);
	}
	
	public EncryptionWrapper(EncryptionWrapperListener listener) {
		this(listener, null);
	}
	
	public EncryptionWrapper(EncryptionWrapperListener listener, Object object) {
		this.listener = listener;
		// A ProtocolException from the constructor or any setter is swallowed, and the setters
		// after it are skipped.
		try {
			// When object is null the wrapper itself is also passed as the sender's second
			// argument.
			engine = new SmimeMailSender(this, (object == null) ? this : object);
			// Raised before the defaults are applied and lowered again after the try block.
			engine.initializing = true;
				
			engine.setActive(false);
			
			engine.setAuthMode(0);
			engine.setUser("");
			engine.setPassword("");
			engine.setHost("");
			engine.setEncryptionAlgorithm("3DES");
			engine.setCertStore("");
			engine.setCertStoreType(0);
			engine.setValidate(true);
			engine.setOverwrite(false);
			engine.setCertSubject("");
			engine.setCertPassword("");
			engine.setPort(0);
			engine.setRemoteFile("");
			engine.setLocalFile("");
			engine.setRemotePath("");
			engine.setLocalPath("");
			engine.setProxyType(0);
			engine.setSignatureAlgorithm("SHA256");
			engine.setProxyPort(0);
			engine.setLogLevel(3);
			engine.setProxyHost("");
			engine.setTimeout(60);
				
		} catch (ProtocolException e) {
		}
			
		// If the SmimeMailSender constructor threw, engine is still null here and this line throws
		// NullPointerException.
		engine.initializing = false;
	}

	// ======================================================================
	// PUBLIC METHODS
	// ======================================================================
	public void setPassphrase(String passphrase) {
		try {
			// The passphrase is wrapped in a one-argument CertStoreConfig and set as the sender's
			// certificate.
			engine.setCertificate(new CertStoreConfig(passphrase));
		} catch (ProtocolException e) {
			throw new CryptoRuntimeException(e);
		}
	}

	public void addEntry(int index, String passphraseId, String session, String passphrase) {
		try {
			engine.setCertificate(new CertStoreConfig(index, passphraseId, session, passphrase));
		} catch (ProtocolException e) {
			throw new CryptoRuntimeException(e);
		}
	}
	
	public String transformString(String in) {
		try {
			return engine.config(in);
		} catch (ProtocolException e) {
			throw new CryptoRuntimeException(e);
		}
	}
	
	// ======================================================================
	// IMPLEMENTED METHODS - SmimeMailSenderListener
	// ======================================================================
	
	@Override
	public void setNamedValue(String caption, int position, String text) {
		// Each callback here does nothing without a listener and otherwise forwards its arguments
		// unchanged to a differently named method, e.g. setNamedValue goes to logEntry and setNull
		// to onCode.
		if (listener != null)
			listener.logEntry(caption, position, text);		
	}
	
	@Override
	public void setNull(int code) {
		if (listener != null)
			listener.onCode(code);
	}
	
	@Override
	public void setNamedNull(int code, String data) {
		if (listener != null)
			listener.onCodeMessage(code, data);
	}
	
	@Override
	public void setName(String text) {
		if (listener != null)
			listener.onText(text);
	}
	
	@Override
	public void setStringAt(int code, String text) {
		if (listener != null)
			listener.onKeyedCode(code, text);
	}
	
	@Override
	public void onCertificate(byte[] key, String userId, String serviceId, String text, boolean[] array) {
		if (listener != null)
			listener.onBlob(key, userId, serviceId, text, array);
	}
	
	@Override
	public void onTlsStatus(String text) {
		if (listener != null)
			listener.onName(text);
	}
	
	@Override
	public void setNullAt(int count) {
		if (listener != null)
			listener.onIndex(count);
	}
	
	@Override
	public void setBinaryAt(int id, long data, int pageSize, byte[] array) {
		if (listener != null)
			listener.onBinaryRecord(id, data, pageSize, array);
	}
	

	// The names SslConfigHelper calls.
	public String config(String setting) { return transformString(setting); }
	public void loadServerCertFile(String path) { setPassphrase(path); }
	/**
	 * Arguments map by position: storeType becomes index, store passphraseId, password session and
	 * subject passphrase.
	 */
	public void setServerCert(int storeType, String store, String password, String subject) { addEntry(storeType, store, password, subject); }
}
