/*
 * Adapts ConnectionServer callbacks onto a ControlConnection. Every overridden event and send
 * method forwards its arguments unchanged to one target method, and the base is built with a null
 * first argument and the shared sync object.
 */
package SelveVik;

class DelegatingListener extends ConnectionServer {

	private ControlConnection target;

	DelegatingListener(ControlConnection target, Object sync) {
		super(null, sync);
		this.target = target;
	}

	@Override
	protected void fireEvent(String message, int boolNumber, String stringValue) {
		target.handleLog(message, boolNumber, stringValue);
	}

	@Override
	protected void fireAcceptEvent(String channel, int size, boolean[] handleArgs) {
		target.onEvent(channel, size, handleArgs);
	}

	@Override
	protected void fireData(String data, byte[] messageTypeId, boolean id) {
		target.receiveData(data, messageTypeId, id);
	}

	/**
	 * The forwarding does not follow the names: fireClose goes to handleError, and fireError goes
	 * to reportConnection.
	 */
	@Override
	protected void fireClose(String channelName, int messageId, String stringValue) {
		target.handleError(channelName, messageId, stringValue);
	}

	@Override
	protected void fireError(String channelName, int payloadType, String error) {
		target.reportConnection(channelName, payloadType, error);
	}

	@Override
	public void reportClosedById(String args) {
		target.onMessage(args);
	}

	/**
	 * sendRequest, sendText and sendExtended hand their arguments to the target's receiving
	 * methods instead of sending anything themselves.
	 */
	@Override
	public void sendRequest(Object flags, byte[] ni, String file, String obj, String oid, boolean[] errorTextFormat) {
		target.receiveObject(flags, ni, file, obj, oid, errorTextFormat);
	}
	@Override
	public void sendText(Object syntaxId, String errorTextFormat) {
		target.notifyObject(syntaxId, errorTextFormat);
	}
	@Override
	public void sendExtended(Object obj, String file, String oid, int[] permContentType, String[] update, String[] flags, String[] ni) {
		target.onDetails(obj, file, oid, permContentType, update, flags, ni);
	}
}
