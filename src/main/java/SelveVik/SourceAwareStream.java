package SelveVik;

/**
 * Links a buffered TCP client to an SSH channel and a forwarding controller. Bytes received here
 * are sent on the channel, read enabling on the channel follows this stream's send readiness, and
 * the channel's remote window size is the fallback length. Receiving is flushed only while the
 * controller is not paused, the channel has not reached EOF, and the controller is connected and
 * open.
 */
class SourceAwareStream extends BufferedTcpClient {
	
	private SshChannel source = null;
	private RemoteForwarder controller = null;
	
	public SourceAwareStream(Object lock, Object out,
			SshChannel source, RemoteForwarder controller) {
		super(lock, out);
		setHandlers(source, controller);
		// A timeout of 0 is set after the handlers so the stream starts with both references in
		// place.
		setTimeout(0);
	}
	
	public void setHandlers(SshChannel source, RemoteForwarder controller) {
		this.source = source;
		this.controller = controller;
		
	}
	
	public SshChannel getSource() {
		return source;
	}
	
	protected boolean canSend() {
		return controller != null && controller.isConnected() && !controller.isClosed();
	}
	
	@Override
	protected int fallbackLength() {
		// Without a channel the fallback length is 0.
		if (source != null) return source.getRemoteWindowSize();
		return 0;
	}
	
	@Override
	protected void onSendReadyChanged(boolean enabled) {
		if (source != null && !source.isEof()) {
			// Read enabling is changed only when it differs, and never after the channel reaches
			// EOF.
			if (source.isReadEnabled() != enabled) source.setReadEnabled(enabled);
		}
	}
	
	@Override
	protected void flushReceive() {
		// While the controller is paused, nothing is flushed; received data waits until a later
		// flush.
		if (controller == null || !controller.isPaused()) {
			if (source == null || source.isEof()
					|| !canSend()) {
				return;
			}
			super.flushReceive();
		}
		
	}
	
	@Override
	protected void processReceivedBytes(byte[] data) {
		// Data arriving after EOF or with no channel is dropped.
		if (source == null || source.isEof()) return;
		source.sendData(data);
	}
	
	@Override
	public void reportError(int code, String request) {
		super.reportError(code, request);
		// Nonzero codes are passed on to the controller unless the stream is disconnecting; code 0
		// is handled only by the superclass.
		if (code != 0
				&& !isDisconnecting()) {
			controller.onError(code, request);
		}
	}
	
}
