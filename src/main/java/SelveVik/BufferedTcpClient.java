/*
 * Adds send and receive byte queues on top of the secure TCP client. queueData appends outgoing
 * bytes and flushSend hands them to sendData; fireDataEvent appends incoming data and flushReceive
 * hands it to processReceivedBytes. Each queue is locked on its own builder object, and both are
 * drained after every waitFor. Automatic flushing is paused when the receive queue passes
 * bufferLimit and restored once it falls below.
 */
package SelveVik;

abstract class BufferedTcpClient extends SecureTcpClient
{
	private ByteBuilder receiveBuffer = new ByteBuilder();
	private ByteBuilder sendBuffer = new ByteBuilder();
	/**
	 * 16777216 bytes is 16 MiB; it is the threshold for the send-ready report and for pausing and
	 * resuming receive.
	 */
	private int bufferLimit = 16777216;
	private int connectionTimeout = 60;
	private boolean flushing = false;
	private boolean sendEnabled = true;
	private boolean receiveEnabled = true;
	private int enabledFlag = 0;

	public void setEnabledFlag(boolean value)
	{
		if (value)
			enabledFlag = 1;
		else
			enabledFlag = 0;
	}

	public boolean isEnabledFlag()
	{
		return enabledFlag == 1;
	}

	public void setBufferLimit(int value)
	{
		bufferLimit = value;
	}

	@Override
	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	@Override
	public void setConnectionTimeout(int value)
	{
		connectionTimeout = value;
	}

	public void setReceiveEnabled(boolean value)
	{
		synchronized (syncObject)
		{
			receiveEnabled = value;
		}
	}

	public void setSendEnabled(boolean value)
	{
		sendEnabled = value;
	}

	private void appendSend(byte[] data)
	{
		synchronized (sendBuffer)
		{
			sendBuffer.append(data);
		}
	}

	private void appendReceive(byte[] data)
	{
		synchronized (receiveBuffer)
		{
			receiveBuffer.append(data);
		}
	}

	protected int fallbackLength()
	{
		return 0;
	}

	protected void flushSend()
	{
		// Stops a nested call from resending the same snapshot while sendData is still running.
		if (flushing)
			return;

		if (!isConnected() || !sendEnabled)
			return;

		flushing = true;

		byte[] data = null;
		int length;

		synchronized (sendBuffer)
		{
			data = sendBuffer.toBytes();
		}

		length = data.length;

		try
		{
			if ((data != null) && (data.length > 0))
			{
				sendData(data);
			}
		}
		catch (ProviderException ex)
		{
			// Only error code 135 is absorbed here: sending stops until fireReadyEvent re-enables
			// it, and getBytesAvailable sets how many queued bytes are dropped.
			if (ex.getErrorCode() != 135)
				throw ex;

			sendEnabled = false;
			length = getBytesAvailable();
		}
		finally
		{
			flushing = false;
		}

		// Remove the bytes we've successfully written.
		synchronized (sendBuffer)
		{
			// Bytes queued while sendData ran stay behind the removed prefix, so only the snapshot
			// length is cut; an exact match just empties the builder.
			if (length == sendBuffer.length())
				sendBuffer.reset();
			else
				sendBuffer.removeRange(0, length);
		}

		onSendReadyChanged(sendBuffer.length() < bufferLimit);
	}

	protected void flushReceive()
	{
		if (!receiveEnabled)
			return;

		byte[] data = null;
		int length = -1;

		try
		{
			synchronized (receiveBuffer)
			{
				data = receiveBuffer.toBytes();
				length = data.length;
			}

			if ((data != null) && (data.length > 0))
			{
				processReceivedBytes(data);
			}
		}
		catch (ProviderException ex)
		{
			if (ex.getErrorCode() != 135)
				throw ex;
			
			receiveEnabled = false;
			// fallbackLength returns 0 unless overridden, so by default nothing is removed after
			// the failure.
			length = fallbackLength();
		}

		// Remove the bytes we've successfully read.
		synchronized (receiveBuffer)
		{
			receiveBuffer.removeRange(0, length);
		}

		// If the buffer is small enough, resume receiving.
		if (receiveBuffer.length() < bufferLimit)
			if (isConnected() && !getAutoFlush())
				setAutoFlush(true);
	}

	public void flushAll()
	{
		// Drains the larger queue first.
		if (sendBuffer.length() > receiveBuffer.length())
		{
			flushSend();
			flushReceive();
		}
		else
		{
			flushReceive();
			flushSend();
		}
	}

	public void queueData(byte[] data)
	{
		// Data queued while neither connected nor connecting is discarded without notice.
		if (isConnected() || isConnecting())
		{
			appendSend(data);
			// Report whether the send buffer still has room.
			onSendReadyChanged(sendBuffer.length() < bufferLimit);
		}
	}

	public boolean isSendBufferEmpty()
	{
		return sendBuffer.length() == 0;
	}

	public boolean isReceiveBufferEmpty()
	{
		return receiveBuffer.length() == 0;
	}

	public BufferedTcpClient(Object lock, Object syncLock)
	{
		super(lock, syncLock);
	}

	@Override
	public void fireDataEvent(byte[] data, boolean more)
	{
		appendReceive(data);

		// Pause and resume use strict > and <, so a queue of exactly bufferLimit bytes changes
		// nothing; at 16777300 bytes, for example, auto flush is switched off until flushReceive
		// brings the queue under 16777216.
		if (receiveBuffer.length() > bufferLimit)
			if (isConnected() && getAutoFlush())
				setAutoFlush(false);

		super.fireDataEvent(data, more);
	}

	@Override
	public void fireReadyEvent()
	{
		setSendEnabled(true);

		super.fireReadyEvent();
	}

	protected abstract void onSendReadyChanged(boolean state);

	protected abstract void processReceivedBytes(byte[] data);

	@Override
	void waitFor(int operation) throws ProviderException
	{
		super.waitFor(operation);

		// Flush both buffers after waiting.
		flushAll();
	}
}
