package SelveVik;

/**
 * Stream-level flow control that also charges every byte to the connection-wide window.
 */
class StreamFlowControl extends FlowControlWindow
{
    private WindowedConnection flowControl = null;
    private long streamId = 0;
    private boolean closed = false;

    public StreamFlowControl(QuicConnection conn, long streamId, long receiveWindowSize, long maxReceiveWindowSize, long sendWindowSize)
    {
        super(conn);
        this.flowControl = conn.getFlowController();
        this.streamId = streamId;
        this.closed = false;

        this.receiveWindow = receiveWindowSize;
        this.receiveWindowSize = receiveWindowSize;
        this.maxReceiveWindowSize = maxReceiveWindowSize;
        this.sendWindow = sendWindowSize;
    }

    public void addBytesRead(long n)
    {
        super.addBytesRead(n);
        // Window updates are requested only while the stream is open.
        if (needsWindowTuning())
        {
            logFlow("On should update receive window");
            connection.sendFlowControl(true, streamId);
        }
        flowControl.addBytesRead(n);
    }

    public void addBytesSent(long n)
    {
        super.addBytesSent(n);
        flowControl.addBytesSent(n);
    }

    public long getAvailableWindow()
    {
        // Sending is limited by whichever of the stream window and the connection window is
        // smaller.
        return Math.min(super.getAvailableWindow(), flowControl.getAvailableWindow());
    }

    public boolean needsWindowTuning()
    {
        return (!closed && super.needsWindowTuning());
    }

    public long nextReceiveWindow()
    {
        if (closed)
        {
            return 0;
        }

        long oldReceiveWindowSize = this.receiveWindowSize;
        long result = super.nextReceiveWindow();
        // For example, a stream window grown to 100000 raises the connection window by 150000.
        if (this.receiveWindowSize > oldReceiveWindowSize)
        {
            // The receive window has increased, so increase the connection flow
            // control window by 1.5X the current stream receive window size.
            flowControl.increaseWindow((long)(1.5 * this.receiveWindowSize));
        }

        return result;
    }

    public String toString()
    {
        return "StreamID(" + streamId + "), " + super.toString();
    }
}
