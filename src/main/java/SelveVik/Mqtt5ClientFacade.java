package SelveVik;

/**
 * Adapter that owns an Mqtt5Client and relays every ListenerInterface callback to an optional
 * ServerEvents; with no listener the callbacks are dropped.
 */
public class Mqtt5ClientFacade implements ListenerInterface{
	// This class is for forward only

	/**
	 * the underlying client
	 */
	private Mqtt5Client client = null;
	/**
	 * real listener
	 */
	private ServerEvents listener = null;

	public Mqtt5ClientFacade(){
		this(null);
	}

	/**
	 * @param aForward for receiving all messages
	 */
	public Mqtt5ClientFacade(ServerEvents aForward){
		this(aForward, null);
	}

	/**
	 * @param aForward for receiving all messages
	 * @param aSyncObject lock of all operation
	 */
	public Mqtt5ClientFacade(ServerEvents aForward, Object aSyncObject){
		listener = aForward;
		try{
			// When no lock object is given, this instance itself is the lock the client uses for
			// all operations.
			client = new Mqtt5Client(this, (aSyncObject == null) ? this : aSyncObject);
			// initializing is set true around the setup calls and cleared after them, even when a
			// ProtocolException ends setup early.
			client.initializing = true;
			client.setEventsEnabled(false);
			client.setLocalPort(0);
			client.setRemoteHost("");
			client.setRemotePort(0);
			client.setTimeout(60);
		}catch (ProtocolException ex) {/* ignored */}
		// Runs after the catch, so initializing is always cleared; if the Mqtt5Client constructor threw,
		// client is null and this line throws NullPointerException.
		client.initializing = false;
	}

	/**
	 * Checked ProtocolException is rethrown as an unchecked CryptoRuntimeException, so callers
	 * need no throws clause.
	 */
	public void sendText(String REs){
		try{
			client.setSslAcceptServerCert(new CertStoreConfig(REs));
		}catch (ProtocolException ex){
			//just convert to a runtime exception
			throw new CryptoRuntimeException(ex);
		}
	}

	public void sendRequest(int protocol, String host, String TopicName, String Content){
		try {
			client.setSslAcceptServerCert(new CertStoreConfig(protocol, host, TopicName, Content));
		} catch (ProtocolException e) {
			//just convert to a runtime exception
			throw new CryptoRuntimeException(e);
		}
	}

	public String query(String TopicFilter){
		try{
			return client.getConfigValueByName(TopicFilter);
		} catch (ProtocolException ex){
			//just convert to a runtime exception
			throw new CryptoRuntimeException(ex);
		}
	}

	@Override
	public void onMessage(int code, String message){
		// A null listener is allowed, and every forwarding method below checks for it the same
		// way.
		if (listener != null){
			listener.onMessage(code, message);
		}
	}
	@Override
	public void onEvent(String taskName, int progress, String message){
		if (listener != null){
			listener.onEntry(taskName, progress, message);
		}
	}
	@Override
	public void onWarning(int protocolId, String message){
		if (listener != null){
			listener.onWarning(protocolId, message);
		}
	}
	@Override
	public void onError(int protocolId, String message){
		if (listener != null){
			listener.onInfo(protocolId, message);
		}
	}
	@Override
	public void onDetail(int qos, String title, String content){
		if (listener != null){
			listener.onDetail(qos, title, content);
		}
	}
	@Override
	public void onCounts(int value, int subscriptionIdentifier, int accepted, int undefined){
		if (listener != null){ listener.onProgress(value, subscriptionIdentifier, accepted, undefined); }
	}
	@Override
	public void onData(int flag, String topic, int qos, byte[] pl, boolean pid, boolean retain){
		if (listener != null) { listener.onBlock(flag, topic, qos, pl, pid, retain); }
	}
	@Override
	public void onDataAlt(int flag, String topic, int qos, byte[] pl, boolean pid, boolean retain){
		if (listener != null) { listener.onRecord(flag, topic, qos, pl, pid, retain); }
	}

	@Override
	public void onStart(){
		if (listener != null){
			// Completion is passed on as flush() on the listener.
			listener.flush();
		}
	}
	@Override
	public void onServerCertificate(byte[] buf, String topicName, String RecordID, String des, boolean[] fin) {
		if (listener != null) {
			listener.onFile(buf, topicName, RecordID, des, fin);
		}
	}
	@Override
	public void onTlsStatus(String text){
		if (listener != null) {
			listener.onName(text);
		}
	}
	@Override
	public void onRange(String topicFilter, int qos, int error_code){
		if (listener != null) {
			listener.onRange(topicFilter, qos, error_code);
		}
	}
	@Override
	public void onNamed(String clientId, int flags){
		if (listener != null) {
			// onNamed (unsubscribed) is forwarded to onCount, so the names on each side do not match.
			listener.onCount(clientId, flags);
		}
	}

	// The names SslConfigHelper calls.
	public String config(String setting) { return query(setting); }
	public void loadServerCertFile(String path) { sendText(path); }
	public void setServerCert(int storeType, String store, String password, String subject) { sendRequest(storeType, store, password, subject); }
}
