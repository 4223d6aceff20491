package SelveVik;

/**
 * Adapter that owns a FtpClientEngine engine and relays every FtpClientListener callback to an optional
 * ProtocolCallback; with no listener the callbacks are dropped.
 */
public class ForwardingClient implements FtpClientListener{
	// This class is for forwarding only

	/**
	 * the underlying engine
	 */
	private FtpClientEngine engine = null;
	/**
	 * Real listener
	 */
	private ProtocolCallback listener = null;

	public ForwardingClient(){
		this(null);
	}

	/**
	 * @param aForward for receiving all messages
	 */
	public ForwardingClient(ProtocolCallback aForward){
		this(aForward, null);
	}

	/**
	 * @param aForward for receiving all messages
	 * @param aSyncObject lock of all operation
	 */
	public ForwardingClient(ProtocolCallback aForward, Object aSyncObject){
		listener = aForward;
		try{
			// When no lock object is given, this instance itself is the lock the engine uses for
			// all operations.
			engine = new FtpClientEngine(this, (aSyncObject == null) ? this : aSyncObject);
			// initializing is set true around the setup calls and cleared after them, even when a
			// ProtocolException ends setup early.
			engine.initializing = true;
			engine.onStatus(false);
			engine.setAccount("");
			engine.setSource(""); // LocalFile
			engine.setOverwrite(false);
			engine.setPassive(true);
			engine.setPassword("");
			engine.setPath(""); // RemoteFile
			engine.setHost("");
			engine.setPort(0);
			engine.setSecurityMode(3);
			engine.setTimeout(60);
			engine.setUser("");
		}catch (ProtocolException ex) {/* ignored */}
		// Runs after the catch, so initializing is always cleared; if the FtpClientEngine constructor threw,
		// engine is null and this line throws NullPointerException.
		engine.initializing = false;
	}

	/**
	 * Checked ProtocolException is rethrown unchecked, so callers need no throws clause.
	 */
	public void loadConfig(String CRLs){
		try {
			engine.setSslAcceptServerCert(new CertStoreConfig(CRLs));
		} catch (ProtocolException e) {
			//just convert to a runtime exception
			throw new CryptoRuntimeException(e);
		}
	}

	public void sendRequest(int port, String host, String TopicName, String Content){
		try {
			engine.setSslAcceptServerCert(new CertStoreConfig(port, host, TopicName, Content));
		} catch (ProtocolException e) {
			//just convert to a runtime exception
			throw new CryptoRuntimeException(e);
		}
	}

	public String query(String TopicFilter){
		try{
			return engine.getConfigValueByName(TopicFilter);
		} catch (ProtocolException ex){
			//just convert to a runtime exception
			throw new CryptoRuntimeException(ex);
		}
	}

	// Following methods forward to the listener
	@Override
	public void onConnectionStatus(String topic, int qos, String fileName){
		// A null listener is allowed, and every forwarding method below checks for it the same
		// way.
		if(listener != null){
			listener.reportEntry(topic, qos, fileName);
		}
	}
	@Override
	public void onDirectoryEntry(String topic, String uid, boolean fin, long len, String des){
		if(listener != null){
			listener.reportFile(topic, uid, fin, len, des);
		}
	}
	@Override
	public void onTransferEnd(int qos){
		if(listener != null){
			listener.setStatus(qos);
		}
	}
	@Override
	public void logMessage(int qos, String UID){
		if(listener != null){
			listener.setText(qos, UID);
		}
	}
	@Override
	public void onProtocolTrail(int qos, String UID){
		if(listener != null){
			listener.setName(qos, UID);
		}
	}
	@Override
	public void onServerCertificate(byte[] buf, String topic, String fileName, String des, boolean[] fin){
		if(listener != null){
			listener.sendData(buf, topic, fileName, des, fin);
		}
	}
	@Override
	public void onTlsStatus(String topic){
		if(listener != null){
			listener.reportError(topic);
		}
	}
	@Override
	public void onTransferStart(int pid){
		if(listener != null){
			listener.clearStatus(pid);
		}
	}
	@Override
	public void onTransferProgress(int qos, long firstNum, int len, byte[] msgbody){
		if(listener != null){
			listener.writeBlock(qos, firstNum, len, msgbody);
		}
	}

	// The names SslConfigHelper calls.
	public String config(String setting) { return query(setting); }
	public void loadServerCertFile(String path) { loadConfig(path); }
	public void setServerCert(int storeType, String store, String password, String subject) { sendRequest(storeType, store, password, subject); }
}
