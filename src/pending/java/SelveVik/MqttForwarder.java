package SelveVik;

/**
 * Forwards WebSocket callbacks to an MQTT client and shares that client's sync object.
 */
class MqttForwarder extends WebSocketClient {
	private Mqtt5Client delegate=null;
	private boolean suppressed=false;

	public MqttForwarder(Mqtt5Client connection){
		super(null,connection.syncObject);
		delegate=connection;
		isMethodOverride();
	}

	@Override
	public void onEnd(){
		// Frames arriving while ending are not forwarded.
		suppressed=true;
		try {
			super.onEnd();
		} finally {
			suppressed=false;
		}
	}

	@Override
	public void onError(int requestId,String errorMessage){
		delegate.onError(requestId,errorMessage);
	}

	@Override
	public void onConnectionEvent(int type,String getInfo){
		// The base class handles the event first, then the MQTT client sees it.
		super.onConnectionEvent(type,getInfo);
		delegate.onConnectionEvent(type,getInfo);
	}

	@Override
	public void onMessage(int elapsedTicks,String message){
		delegate.onMessage(elapsedTicks,message);
	}

	@Override
	public void onComplete(){
		delegate.onComplete();
	}

	@Override
	public void notifyMessage(String message){
		delegate.notifyMessage(message);
	}

	@Override
	protected void onFrame(int queueLimit,final byte[] data,boolean eos,boolean duplicate){
		if (!suppressed) delegate.onDataReceived(data,eos);
	}

	@Override
	public void onStatus(final String statusNumber,final int opcode,final String reasonPhrase,final String statusText){
		delegate.onStatus(statusNumber,opcode,reasonPhrase,statusText);
	}

	@Override
	public void onCertificateCheck(final byte[] encoded,String subject,String serialNumber,String issuer,boolean[] validity){
		delegate.onCertificateCheck(encoded,subject,serialNumber,issuer,validity);
	}

	/**
	 * Runs once from the constructor to set cancel tag, redirect mode and the disabled flag before
	 * any callbacks arrive.
	 */
	private void isMethodOverride(){
		onCancel("mqtt");
		handleRedirect(2);
		setEnabledFlag(false);
	}
}
