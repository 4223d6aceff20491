package SelveVik;

/**
 * A SecureTcpClient which forwards received data and
 * failures to a PortForwardConnection.
 */
class PortForwardTcpClient extends SecureTcpClient {
	private PortForwardConnection listener30 = null;
	
	public PortForwardTcpClient(PortForwardConnection listener, Object connectTimeout, Object readTimeout) {
		super(connectTimeout, readTimeout);
		this.listener30 = listener;
	}
	
	@Override
	public void fireDataEvent(byte[] data, boolean eof) {
		// With no listener, both received data and failures are dropped.
		if (this.listener30 != null) this.listener30.writeBytes(data, eof);
	}
	
	@Override
	public void onDisconnected(ProviderException pe) {
		super.onDisconnected(pe);
		// Only a failure is forwarded; a clean close is not an error.
		if (this.listener30 != null && pe != null) this.listener30.onError(pe);
	}
}
