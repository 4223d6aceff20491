package SelveVik;

import java.net.Socket;

/**
 * One connection accepted by a ClientSession; what it reads goes to the session as any
 * ClientConnection's does.
 */
class HttpRequestHandler extends ClientConnection {

	HttpRequestHandler(ClientSession session, Socket socket, Object syncObject, String sessionId) {
		super(session, socket, syncObject, sessionId);
	}

	// Takes up or drops the accepted socket (ConnectionServer.processConnection's doConnect).
	void close(boolean connect, boolean useTimeout) {
		doConnect(connect, useTimeout);
	}

	/**
	 * Writes the data; done ends the response, which has no length of its own, so the connection
	 * is closed (a close-delimited HTTP/1.x body).
	 */
	void send(byte[] data, boolean done) {
		sendData(data);
		if (done) {
			connect(false);
		}
	}
}
