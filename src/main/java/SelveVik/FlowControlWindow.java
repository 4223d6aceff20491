/*
 * Tracks flow control for one QuicConnection in both directions. On the send side it compares
 * bytes sent with a send limit and reports blocking once per limit. On the receive side it
 * advances a receive limit and may double the window size when data is used up quickly relative to
 * the connection's smoothed round-trip time. Callers feed counts through addBytesSent and
 * addBytesRead, then poll checkBlocked and nextReceiveWindow. No locking is done.
 */
package SelveVik;

class FlowControlWindow {
    protected long bytesSent = 0;
    protected long sendWindow = 0;
    protected long blockedOffset = 0;

    protected long bytesRead = 0;
    protected long windowStart = 0;
    protected long receiveWindow = 0;
    protected long receiveWindowSize = 0;
    protected long maxReceiveWindowSize = 0;
    protected long lastUpdateTime = 0;
    protected long lastWindowOffset = 0;

    protected QuicConnection connection = null;
    protected RttEstimator rttStats = null;

    public FlowControlWindow(QuicConnection connection) {
        this.connection = connection;
        this.rttStats = this.connection.getConnectionIds();
    }

    public long getBlockedOffset() {
        return blockedOffset;
    }

    // Section : Flow Control
    public boolean checkBlocked() {
        // Reports true only once per send limit: with sendWindow 1000, bytesSent 1000 and
        // blockedOffset 0 it returns true and records 1000, and later calls return false until the
        // limit grows.
        if (getAvailableWindow() == 0 && sendWindow != blockedOffset) {
            blockedOffset = sendWindow;
            return true;
        }
        return false;
    }

    public long getAvailableWindow() {
        // Clamps to zero so that going past the limit never gives a negative window.
        if (bytesSent > sendWindow) {
            return 0;
        }
        else {
            return sendWindow - bytesSent;
        }
    }

    public void updateSendWindow(long newSendWindow) {
        // Only growth is accepted; a smaller or equal limit is ignored and not logged.
        if (newSendWindow > sendWindow) {
            sendWindow = newSendWindow;
            this.logFlow("On update send window");
        }
    }

    public void addBytesSent(long value) {
        bytesSent += value;
    }

    public void addBytesRead(long value) {
        // The first read stamps the tuning start time and offset.
        if (bytesRead == 0)
            markWindowTuned(System.currentTimeMillis());
        bytesRead += value;
    }

    public long nextReceiveWindow() {
        // Returns 0 when no new limit is needed; otherwise the new limit is bytesRead plus the
        // window size, which tuning may have enlarged.
        if (!this.needsWindowTuning()) {
            return 0;
        }

        // attempt to tune the receive window size
        tuneReceiveWindow();
        receiveWindow = bytesRead + receiveWindowSize;
        return receiveWindow;
    }

    protected boolean needsWindowTuning() {
        // True when what remains of the limit is at most a quarter of the window: with size 1000
        // and limit 1000, reading 800 leaves 200, which is under 250.
        return (receiveWindow - bytesRead) <= (receiveWindowSize * 0.25);
    }

    protected void tuneReceiveWindow() {
        long sessionWindow = (bytesRead - lastWindowOffset);

        // no more than half the window consumed since the last tuning
        if (sessionWindow <= (receiveWindowSize / 2)) {
            return;
        }

        // ensure we have a good estimate of rtt
        int rtt = rttStats.getSmoothedRtt();
        if (rtt == 0)
            return;

        // Doubles the size, capped at the maximum, when the window was used faster than four round
        // trips scaled by the used fraction: 800 of 1000 used gives a ratio of 0.8, and with rtt
        // 50 the bound is 160 ms.
        float ratio = (float) sessionWindow / (float) receiveWindowSize;
        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastUpdateTime) < (4 * ratio * rtt)) {
            receiveWindowSize = Math.min(2 * receiveWindowSize, maxReceiveWindowSize);
        }

        markWindowTuned(currentTime);
    }

    protected void markWindowTuned(long utcStart) {
        this.lastUpdateTime = utcStart;
        this.lastWindowOffset = bytesRead;
    }

    public void logFlow(String msg) {
        if (this.connection.isFlowLogEnabled()) {
            connection.logDebug("[FLOW CONTROL] " + msg + ", " + this.toString());
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BytesSent(" + bytesSent).append("), ");
        sb.append("SendWindow(" + sendWindow).append("), ");
        sb.append("BlockedOffset(" + blockedOffset).append("), ");
        sb.append("BytesRead(" + bytesRead).append("), ");
        sb.append("ReceiveWindow(" + receiveWindow).append("), ");
        sb.append("ReceiveWindowSize(" + receiveWindowSize).append(")");
        return sb.toString();
    }
}
