/*
 * Forwards RudpConnection callbacks to an optional RudpClientListener, taken from the first
 * constructor argument only when it implements that interface. Each callback maps to one listener
 * method: log text goes to onText, close to onEvent, writability to onSignal and delivered data to
 * onData. Without a listener, every callback is dropped.
 */
package SelveVik;

public class RudpClientAdapter extends RudpConnection
{
	private RudpClientListener listener = null;

	public RudpClientAdapter(Object obj1, Object obj2)
	{
		super(obj1, obj2);
		if (obj1 instanceof RudpClientListener)
			this.listener = (RudpClientListener)obj1;
		// The name is built from hashCode(), giving each adapter a per-instance label.
		this.connectionName = "RUDPClient_" + hashCode();
	}
	public void notifyEvent(int arg0, String arg1) {
		if (listener != null)
			listener.onEvent(arg0, arg1);
	}
	
	public void notifyMessage(String arg0, int arg1, String arg2) {
		if (listener != null)
			listener.onMessage(arg0, arg1, arg2);
	}
	public void notifyData(byte[] arg0) {
		if (listener != null)
			listener.onData(arg0);
	}
	public void notifyError(int arg0, String arg1) {
		if (listener != null)
			listener.onError(arg0, arg1);
	}
	
	@Override
	public void onStatus(int errCode, String msg) {
		if (listener != null)
			listener.onStatus(errCode, msg);
	}
	
	@Override
	public void onWritable() {
		if (listener != null)
			listener.onSignal();
	}
	public void notifyText(String arg0) {
		if (listener != null)
			listener.onText(arg0);
	}

	@Override
	public void logDebug(String msg) {notifyText(msg);}
	@Override
	public void onClosed(int errCode, String msg) {notifyEvent(errCode, msg);}
	@Override
	public void onLog(String p1, int p2, String p3) {notifyMessage(p1, p2, p3);}
	@Override
	public void onDataDelivered(byte[] data) {notifyData(data);}
	public void handleError(int errCode, String msg) {notifyError(errCode, msg);}
	
}
