/*
 * Adapts a WebSocketClient into an event source for a Mqtt5Client: connection, close, ready, TLS,
 * status, certificate and log callbacks are passed straight to that client, and received frames
 * are forwarded as data. The constructor shares the client's syncObject with the base class and
 * applies fixed settings before use.
 */
package SelveVik;

class MqttForwarder extends WebSocketClient {
	private Mqtt5Client delegate=null;
	private boolean suppressed=false;

	public MqttForwarder(Mqtt5Client connection){
		super(null,connection.syncObject);
		delegate=connection;
		isMethodOverride();
	}

	@Override
	public void disconnect(){
		// Frames arriving while ending are not forwarded.
		suppressed=true;
		try {
			super.disconnect();
		} finally {
			// Cleared in finally so forwarding resumes even when the base disconnect throws.
			suppressed=false;
		}
	}

	@Override
	public void logMessage(int requestId,String errorMessage){
		delegate.logMessage(requestId,errorMessage);
	}

	@Override
	public void notifyConnected(int type,String getInfo){
		// The base class handles the connection first, then the client's event fires.
		super.notifyConnected(type,getInfo);
		delegate.fireConnectionEvent(type,getInfo);
	}

	@Override
	public void onClosed(int elapsedTicks,String message){
		delegate.fireProtocolEvent(elapsedTicks,message);
	}

	@Override
	public void onDone(){
		delegate.fireReadyEvent();
	}

	@Override
	public void onTlsStatus(String message){
		delegate.onTlsStatus(message);
	}

	@Override
	protected void onFrame(int queueLimit,final byte[] data,boolean eos,boolean duplicate){
		// Only the payload and end-of-stream flag are forwarded; queueLimit and duplicate are
		// dropped.
		if (!suppressed) delegate.onDataReceived(data,eos);
	}

	@Override
	public void fireStatusEvent(final String statusNumber,final int opcode,final String reasonPhrase,final String statusText){
		delegate.fireStatusEvent(statusNumber,opcode,reasonPhrase,statusText);
	}

	@Override
	public void checkServerCertificate(final byte[] encoded,String subject,String serialNumber,String issuer,boolean[] validity){
		delegate.checkServerCertificate(encoded,subject,serialNumber,issuer,validity);
	}

	private void isMethodOverride(){
		onCancel("mqtt");
		handleRedirect(2);
		setEventsEnabled(false);
	}
}
