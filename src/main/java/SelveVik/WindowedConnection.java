/*
 * Keeps a connection-level receive window that starts at the given size. Whenever the base class
 * reports that tuning is needed after bytes are read, it asks the QUIC connection to send a flow
 * control update. The window can grow up to maxSize.
 */
package SelveVik;

class WindowedConnection extends FlowControlWindow
{
	public WindowedConnection(QuicConnection h, long init, long maxSize)
	{
		super(h);
		receiveWindow = init;
		receiveWindowSize = init;
		maxReceiveWindowSize = maxSize;
	}

	public void addBytesRead(long count)
	{
		super.addBytesRead(count);

		if (needsWindowTuning())
		{
			logFlow("On should update receive window");
			connection.sendFlowControl(false, -1);
		}
	}

	public long nextReceiveWindow()
	{
		long prevSize = receiveWindowSize;
		long val = super.nextReceiveWindow();

		if (prevSize < receiveWindowSize);

		return val;
	}

	public void increaseWindow(long a)
	{
		// Only growth is applied, capped at the maximum. With a max of 100, a request of 150 sets
		// 100, and a request below the current size changes nothing.
		if (a > receiveWindowSize)
		{
			receiveWindowSize = Math.min(a, maxReceiveWindowSize);

			markWindowTuned(System.currentTimeMillis());
		}
	}

	public String toString()
	{
		return "Connection " + super.toString();
	}
}
