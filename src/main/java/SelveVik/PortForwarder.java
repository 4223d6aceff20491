/*
 * An RudpServer that accepts every incoming connection and links each one to a forwarding target
 * at host, which is localhost, on the port given to the constructor. On each timer tick, after the
 * base handling, it sweeps the connections while holding the lock on the connection table. Queues
 * are flushed, a connection whose flush throws is closed, and disconnected ones are dropped unless
 * isSecure reports true. The sweeping flag stops a nested tick from starting a second sweep.
 */
package SelveVik;

import java.util.Hashtable;

public class PortForwarder extends RudpServer {
	private int port = 0;
	private String host = "localhost";
	private boolean sweeping = false;

	public PortForwarder(int port) {
		super(null, new Object());
		this.port = port;
	}

	@Override
	protected RudpServerConnection createConnection(String handleId) {
		// Every connection is a PortForwardConnection; the casts in the other methods rely on this.
		return new PortForwardConnection(null, syncObject, this, handleId);
	}

	@Override
	public void fireAcceptEvent(String handleId, int address, boolean[] value) {
		// The one-element array is an out parameter; setting it to true accepts every connection.
		value[0] = true;
	}

	@Override
	public void connectionAccepted(String handleId, int value, String host) {
		PortForwardConnection handle = (PortForwardConnection) getConnection(handleId);

		// If the forwarding target cannot be set up, the error is logged with its code and the
		// incoming connection is dropped.
		try {
			handle.applyOption(this.host, port);
			handle.setConnecting(false);
		} catch (ProviderException ex) {
			logMessage(ex.getErrorCode(), "Error when creating forwarding connection: " + ProviderException.describe(ex));
			disconnect(handleId);
		}
	}

	@Override
	public void onTimeout(int clock) {
		super.onTimeout(clock);

		if (sweeping)
			return;

		sweeping = true;

		try {
			sweepConnections();
		} finally {
			sweeping = false;
		}
	}

	private void sweepConnections() {

		synchronized (getConnections()) {
			Enumerator enumer = HashtableUtil.keys(getConnections());

			while (enumer.fetchNextItem()) {
				Object key = enumer.getValue();
				PortForwardConnection connection = (PortForwardConnection) getConnections().get(key);

				try {
					connection.flushQueues();
				} catch (Exception ex) {
					try {
						connection.close();
					} catch (Exception ex1) {
					}
				} finally {
					if (!connection.isConnected()) {
						if (!connection.isWritable()) {
							try {
								if (connection.isWritable() && connection.isInputEmpty())
									connection.close();
							} catch (Exception ex) {
							}
						}

						// Errors from disconnect are swallowed so that one bad connection does not
						// stop the sweep of the rest.
						if (!connection.isSecure()) {
							try {
								disconnect(connection.getConnectionId());
							} catch (Exception ex) {
							}
						}
					}
				}
			}
		}
	}
}
