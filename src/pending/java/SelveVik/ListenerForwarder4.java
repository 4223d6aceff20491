package SelveVik;

/**
 * Adapter that owns an Mqtt5Client and relays every ListenerInterface callback to an optional
 * ServerEvents; with no listener the callbacks are dropped.
 */
public class ListenerForwarder4 implements ListenerInterface{
	// This class is for forward only

	/**
	 * the underlying client
	 */
	private Mqtt5Client client = null;
	/**
	 * real listener
	 */
	private ServerEvents listener = null;

	public ListenerForwarder4(){
		this(null);
	}

	/**
	 * @param aForward for receiving all messages
	 */
	public ListenerForwarder4(ServerEvents aForward){
		this(aForward, null);
	}

	/**
	 * @param aForward for receiving all messages
	 * @param aSyncObject lock of all operation
	 */
	public ListenerForwarder4(ServerEvents aForward, Object aSyncObject){
		listener = aForward;
		try{
			// When no lock object is given, this instance itself is the lock the client uses for
			// all operations.
			client = new Mqtt5Client(this, (aSyncObject == null) ? this : aSyncObject);
			// bQ is set true around the setup calls and cleared after them, even when a
			// ProtocolException ends setup early.
			client.bQ = true;
			client.e(false);
			client.e_(0);
			client.G("");
			client.I(0);
			client.i(60);
		}catch (ProtocolException ex) {/* ignored */}
		// Runs after the catch, so bQ is always cleared; if the Mqtt5Client constructor threw,
		// client is null and this line throws NullPointerException.
		client.bQ = false;
	}

	/**
	 * Checked ProtocolException is rethrown as an unchecked CryptoRuntimeException, so callers
	 * need no throws clause.
	 */
	public void sendText(String REs){
		try{
			client.a(new CertStoreConfig(REs));
		}catch (ProtocolException ex){
			//just convert to a runtime exception
			throw new CryptoRuntimeException(ex);
		}
	}

	public void sendRequest(int protocol, String host, String TopicName, String Content){
		try {
			client.a(new CertStoreConfig(protocol, host, TopicName, Content));
		} catch (ProtocolException e) {
			//just convert to a runtime exception
			throw new CryptoRuntimeException(e);
		}
	}

	public String query(String TopicFilter){
		try{
			return client.aU(TopicFilter);
		} catch (ProtocolException ex){
			//just convert to a runtime exception
			throw new CryptoRuntimeException(ex);
		}
	}

	@Override
	public void onCode(int code, String message){
		// A null listener is allowed, and every forwarding method below checks for it the same
		// way.
		if (listener != null){
			listener.a(code, message);
		}
	}
	@Override
	public void onProgress(String taskName, int progress, String message){
		if (listener != null){
			listener.a(taskName, progress, message);
		}
	}
	@Override
	public void onWarning(int protocolId, String message){
		if (listener != null){
			listener.b(protocolId, message);
		}
	}
	@Override
	public void onError(int protocolId, String message){
		if (listener != null){
			listener.c(protocolId, message);
		}
	}
	@Override
	public void onDetail(int qos, String title, String content){
		if (listener != null){
			listener.a(qos, title, content);
		}
	}
	@Override
	public void onCounts(int value, int subscriptionIdentifier, int accepted, int undefined){
		if (listener != null){ listener.a(value, subscriptionIdentifier, accepted, undefined); }
	}
	@Override
	public void onBlock(int flag, String topic, int qos, byte[] pl, boolean pid, boolean retain){
		if (listener != null) { listener.a(flag, topic, qos, pl, pid, retain); }
	}
	@Override
	public void onBlockEnd(int flag, String topic, int qos, byte[] pl, boolean pid, boolean retain){
		if (listener != null) { listener.b(flag, topic, qos, pl, pid, retain); }
	}

	@Override
	public void onDone(){
		if (listener != null){
			// Completion is passed on as flush() on the listener.
			listener.flush();
		}
	}
	@Override
	public void storeEntry(byte[] buf, String topicName, String RecordID, String des, boolean[] fin) {
		if (listener != null) {
			listener.onFile(buf, topicName, RecordID, des, fin);
		}
	}
	@Override
	public void notifyMessage(String text){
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
	public void onLog(String clientId, int flags){
		if (listener != null) {
			// onLog is forwarded to onCount, so the names on each side do not match.
			listener.onCount(clientId, flags);
		}
	}
}
