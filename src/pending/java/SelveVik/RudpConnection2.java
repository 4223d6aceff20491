package SelveVik;

public class RudpConnection2
	extends RudpClientAdapter
{
	protected RudpServer listener = null;
	protected String connectionId = null;
	private String localAddress = "0.0.0.0";

	public RudpConnection2(Object server, Object key,
		RudpServer listener, String connectionId)
	{
		super(server, key);
		this.listener = listener;
		this.connectionId = connectionId;
		// The name is derived from the id, e.g. id "7" gives "RUDPConnection_7".
		this.name = "RUDPConnection_" + connectionId;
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

	@Override
	public Object clone()
	{
		// Connections cannot be copied; clone always throws.
		throw new ProviderException(702,
			"Clone is not supported by Connection.");
	}

	/**
	 * Each callback forwards to the listener only when one is set and is silently dropped
	 * otherwise.
	 */
	@Override
	protected void onData(byte[] data)
	{
		if (this.listener != null)
		{
			this.listener.deliverData(data, this.getRemoteAddress(),
				this.getRemotePort());
		}
	}

	@Override
	public void onError(int code, String message)
	{
		if (this.listener != null)
		{
			this.listener.reportFailure(
				this.connectionId, code, message);
		}
	}

	@Override
	public void notifyMessage(String message)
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
	@Override
	protected void onDisconnect(String message)
		throws ProviderException
	{
		// Asks the listener to remove this connection before the base class handles the
		// disconnect.
		if (this.listener != null)
		{
			this.listener.scheduleRemoval(
				this.connectionId);
		}

		super.onDisconnect(message);
	}

	@Override
	public void onAck(String data)
	{
		if (this.listener != null)
		{
			this.listener.ackReceived(this.connectionId, data);
		}
	}

	@Override
	public void onWarning(int code, String message)
	{
		// Warnings are forwarded to the listener as connectionEstablished.
		if (this.listener != null)
		{
			this.listener.connectionEstablished(this.connectionId,
				code, message);
		}
	}

	@Override
	public void onMessage(String correlationId, int code, String data)
	{
		if (this.listener != null)
		{
			this.listener.messageReceived(this.connectionId,
				code, data);
		}
	}

	@Override
	public void onBinary(byte[] data)
	{
		if (this.listener != null)
		{
			this.listener.binaryReceived(this.connectionId, data);
		}
	}

	@Override
	public void onStatus(int code, String message)
	{
		// Status events are forwarded as closeSession for this connection.
		if (this.listener != null)
		{
			this.listener.closeSession(
				this.connectionId, code, message);
		}
	}

	@Override
	public void onReset()
	{
		if (this.listener != null)
		{
			this.listener.reportClosed(this.connectionId);
		}
	}
}
