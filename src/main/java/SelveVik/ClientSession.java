package SelveVik;

import java.net.Socket;

/**
 * Server side whose connections are HttpRequestHandler instances and which accepts every
 * connection with no slot limit.
 */
class ClientSession extends ConnectionServer {

	private SessionServer server = null;
	private boolean dispatching = false;

	public ClientSession(SessionServer server, Object config) {
		super(server, config);
		this.server = server;
		setSingleLineMode(true);
		setBufferSize(65536);
	}

	public void setDispatching(boolean dispatching) {
		this.dispatching = dispatching;
	}

	public boolean isDispatching() {
		return this.dispatching;
	}

	/**
	 * Ends any current run first, then enables auth, listening and running, in that order.
	 */
	public void connect(String hostName, int port) throws ProviderException {
		onEnd();
		resetMasterThread();
		if (!StringUtil.isNullOrEmpty(hostName)) {
			setLocalHost(hostName);
		}
		setLocalPort(port);
		setRequireAuth(true);
		setListening(true);
		setActive(true);
	}

	/**
	 * Clears dispatching and stops running first, so no new data is forwarded while connections
	 * close.
	 */
	public void onEnd() throws ProviderException {
		this.dispatching = false;
		setActive(false);
		closeConnections(false, false);
		// Polls every 20 ms until the server reports it has stopped.
		while (!isStopped()) {
			this.server.waitRemaining();
			waitFor(20);
		}
		setListening(false);
	}

	public void relay(String sessionId, String conid, String filter) {
		this.server.relay(sessionId, conid, filter);
	}

	@Override
	protected SecureTcpClient createConnection(Socket socket, String connectionId) {
		return new HttpRequestHandler(this, socket, this.syncObject, connectionId);
	}

	@Override
	protected void processConnection(Object client) {
		HttpRequestHandler worker = (HttpRequestHandler) client;
		synchronized (worker.getSyncObject()) {
			worker.close(true, false);
		}
	}

	/**
	 * Data is forwarded to the matching peer only while dispatching is on.
	 */
	@Override
	protected void fireData(String sessionId, byte[] data, boolean done) {
		if (this.dispatching) {
			HttpRequestHandler session = peerOf(sessionId);
			session.send(data, done);
		}
	}

	@Override
	protected boolean hasConnectionSlot() {
		return true;
	}

	@Override
	protected void fireAcceptEvent(String cid, int activeCon, boolean[] isAccepted) {
		isAccepted[0] = true;
	}

	private HttpRequestHandler peerOf(Object id) {
		return (HttpRequestHandler) findConnection(id);
	}
}
