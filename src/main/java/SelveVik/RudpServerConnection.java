/*
 * Server-side connection that relays each event it receives to its owning RudpServer, tagged with
 * connectionId, and sends outgoing packets through that server; every callback skips forwarding
 * when no listener is set.
 */
package SelveVik;

public class RudpServerConnection
	extends RudpClientAdapter
{
	protected RudpServer listener = null;
	protected String connectionId = null;
	private String localAddress = "0.0.0.0";

	public RudpServerConnection(Object server, Object key,
		RudpServer listener, String connectionId)
	{
		super(server, key);
		this.listener = listener;
		this.connectionId = connectionId;
		// connectionName derives from the id, so id 7 gives RUDPConnection_7.
		this.connectionName = "RUDPConnection_" + connectionId;
	}

	/**
	 * A server-side connection has no socket of its own: its packets go out through the server's
	 * socket to the peer.
	 */
	@Override
	protected void transmit(byte[] value)
	{
		this.listener.transmitTo(value, getRemoteHostName(), getRemotePort());
	}

	public String getConnectionId()
	{
		return this.connectionId;
	}

	/**
	 * Sets the local ip address.
	 */
	public void setLocalAddress(String value)
	{
		this.localAddress = value;
	}

	/**
	 * Cloning always fails with provider error 702 rather than copying the connection.
	 */
	@Override
	public Object clone()
	{
		throw new ProviderException(702,
			"Clone is not supported by Connection.");
	}

	/**
	 * Incoming data is reported by remote address and port rather than by connectionId.
	 */
	protected void onData(byte[] data)
	{
		if (this.listener != null)
		{
			this.listener.deliverData(data, this.getRemoteAddress(),
				this.getRemotePort());
		}
	}

	/**
	 * Errors go to reportFailure with this connection's id, code and message.
	 */
	public void onError(int code, String message)
	{
		if (this.listener != null)
		{
			this.listener.reportFailure(
				this.connectionId, code, message);
		}
	}

	@Override
	public void onTlsStatus(String message)
	{
		if (this.listener != null)
		{
			this.listener.textReceived(this.connectionId,
				message);
		}
	}

	/**
	 * Called when client disconnects.
	 */
	protected void onDisconnect(String message)
		throws ProviderException
	{
		// Removal is scheduled with the listener before the disconnect request, and the disconnect
		// is requested even when no listener is set.
		if (this.listener != null)
		{
			this.listener.scheduleRemoval(
				this.connectionId);
		}

		requestDisconnect();
	}

	public void onAck(String data)
	{
		if (this.listener != null)
		{
			this.listener.ackReceived(this.connectionId, data);
		}
	}

	@Override
	public void onStatus(int code, String message)
	{
		// The connect result is forwarded to the listener as connectionEstablished.
		if (this.listener != null)
		{
			this.listener.connectionEstablished(this.connectionId,
				code, message);
		}
	}

	/**
	 * Log entries go to messageReceived; the correlation id is not passed on.
	 */
	@Override
	public void onLog(String correlationId, int code, String data)
	{
		if (this.listener != null)
		{
			this.listener.messageReceived(this.connectionId,
				code, data);
		}
	}

	/**
	 * Delivered payloads reach the listener as binary data keyed by connectionId.
	 */
	@Override
	public void onDataDelivered(byte[] data)
	{
		if (this.listener != null)
		{
			this.listener.binaryReceived(this.connectionId, data);
		}
	}

	@Override
	public void onClosed(int code, String message)
	{
		// Close events are forwarded as closeSession for this connection.
		if (this.listener != null)
		{
			this.listener.closeSession(
				this.connectionId, code, message);
		}
	}

	@Override
	public void onWritable()
	{
		if (this.listener != null)
		{
			this.listener.reportClosed(this.connectionId);
		}
	}
}
