package SelveVik;

import java.net.Socket;

/**
 * TCP connection that has a Socket attached at construction; receive-buffer settings go to the
 * socket handler.
 */
public class SocketConnection extends TcpConnection {
	private ForwardingCallbacks socketHandler = null;
	private SecureTcpClient connection = null;

	public SocketConnection(SecureTcpClient connection, Object keeper, Object t) {
		super(connection, null, t);
		// The keeper argument is not used.
		socketHandler = new ForwardingCallbacks(this,null, t);
		this.connection = connection;
		this.setSocket(new Socket());
	}

	// Sets the receive buffer size
	public void setBufferSize(int bufsz) {
		if (this.socketHandler != null)
			this.socketHandler.setInBufferSize(bufsz);
	}

	// Lets the UDP transport run its pending events for up to timeout milliseconds (added for SftpClient's UseUDP).
	void onProgress(int timeout) {
		if (this.socketHandler != null)
			this.socketHandler.processEvents(timeout);
	}

	public void setLimit(int limit) {
	}

	public void onPayload(byte[] buffer) {
	}

	public void closeWithError(int ErrorCode, String reason) {
		// The error code and reason are ignored; the connection is closed and then reported closed
		// with no exception.
		this.closeConnection();
		this.onClosed((ProviderException)null);
	}

}
