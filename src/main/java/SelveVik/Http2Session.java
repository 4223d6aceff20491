/*
 * Holds per-connection HTTP/2 state for an HttpClient transport: local and remote settings,
 * encoder and decoder header tables, the next client stream id, the send window and an inactivity
 * deadline. sendPreface writes the connection preface, a settings frame and a window update.
 * openStream then creates a HttpStatusText for the next odd stream id, and writeData, writeChunk
 * and flushStreams hand their work to it, so writeData and flushStreams expect openStream to have
 * run. When timeoutSeconds is positive, each write path moves the deadline forward, and
 * checkTimeout closes the current stream once it passes. The constructor runs reset, and close
 * drops the transport.
 */
package SelveVik;

import java.util.Vector;

class Http2Session
{
    /**
     * Connection that all bytes, events, headers and log messages go through; it is null after
     * close.
     */
    private HttpClient transport = null;
    private Http2Settings localSettings = new Http2Settings();
    private Http2Settings remoteSettings = new Http2Settings();
    private HttpStatusText streamManager = null;
    private HeaderTable encoderTable = new HeaderTable();
    private HeaderTable decoderTable = new HeaderTable();
    // Comma-separated names sent as never-indexed literals (RFC 7541 section 6.2.3).
    private String neverIndexedHeaders = "";
    /**
     * Set only by sendPreface and cleared by reset.
     */
    private boolean prefaceSent = false;

    /**
     * Client-initiated stream ids are odd: openStream uses this value and then adds 2, giving 1,
     * 3, 5, and reset returns it to 1.
     */
    private int nextStreamId = 1;
    private int headerTableSize = 4096;
    private int enablePush = 0;
    private int maxConcurrentStreams = 100;
    /**
     * reset does not restore this value or maxFrameSize, so changes made through their setters
     * survive a reset.
     */
    private int initialWindowSize = 2097152;
    private int maxHeaderListSize = 65535;
    private int maxFrameSize = 16384;
    private int settingsLimit = 32768;

    /**
     * Starts at the protocol's default connection window of 65535; sendPreface adds
     * initialWindowSize, giving 65535 + 2097152 = 2162687 with the defaults.
     */
    public int windowSize = 65535;
    public int windowSizeLimit = 65535;

    private String path = "";
    private int timeoutSeconds = 0;

    /**
     * Time in epoch milliseconds after which checkTimeout closes the current stream; it is only
     * updated while timeoutSeconds is positive.
     */
    private long deadline = 0;

    // Property accessors
    public Http2Settings getLocalSettings() { return localSettings; }
    public Http2Settings getRemoteSettings() { return remoteSettings; }
    public int getAvailable() { return transport.getLogLevel(); }
    public int getHeaderTableSize() { return headerTableSize; }
    public int getEnablePush() { return enablePush; }
    public int getInitialWindowSize() { return initialWindowSize; }
    public int getMaxHeaderListSize() { return maxHeaderListSize; }
    public int getMaxFrameSize() { return maxFrameSize; }
    public String getPath() { return path; }
    public int getTimeoutSeconds() { return timeoutSeconds; }
    public void setHeaderTableSize(int v) { headerTableSize = v; }
    public void setEnablePush(int v) { enablePush = v; }
    public void setMaxConcurrentStreams(int v) { maxConcurrentStreams = v; }
    public void setInitialWindowSize(int v) { initialWindowSize = v; }
    public void setMaxHeaderListSize(int v) { maxHeaderListSize = v; }
    public void setMaxFrameSize(int v) { maxFrameSize = v; }
    public void setSettingsLimit(int v) { settingsLimit = v; }
    public void setPath(String v) { path = v; }
    public void setTimeoutSeconds(int v) { timeoutSeconds = v; }
    public boolean isPrefaceSent() { return prefaceSent; }
    public HeaderTable getEncoderTable() { return encoderTable; }
    public HeaderTable getDecoderTable() { return decoderTable; }
    public String getNeverIndexedHeaders() { return neverIndexedHeaders; }

    Http2Session(HttpClient client)
    {
        transport = client;
        // reset sets up the header tables, settings and counters, so a new session starts in the
        // same state as a reset one.
        reset();
    }

    public void close()
    {
        transport = null;
    }

    public void reset()
    {
        // Dropping the stream manager means a new openStream is needed before writeData or
        // flushStreams.
        streamManager = null;
        encoderTable = new HeaderTable();
        decoderTable = new HeaderTable();
        localSettings.clear();
        remoteSettings.clear();
        headerTableSize = 4096;
        enablePush = 0;
        maxConcurrentStreams = 100;
        maxHeaderListSize = 65535;
        settingsLimit = 32768;
        prefaceSent = false;
        nextStreamId = 1;
        windowSize = 65535;
    }

    public void sendPreface()
    {
        // The fixed connection preface must be the first bytes on an HTTP/2 connection. It goes
        // straight through sendData, so it does not move the deadline.
        transport.sendData(StringUtil.toBytes("PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n"));
        Http2SettingsFrame settings = new Http2SettingsFrame();
        // Only the concurrent-stream limit and initial window size are put into this settings
        // frame.
        settings.setMaxConcurrentStreams(maxConcurrentStreams);
        settings.setInitialWindowSize(initialWindowSize);
        writeBytes(settings.toBytes());
        logMessage("Send HTTP/2 Frame type is SettingsFrame(" +
            settings.getFrameType() + ").", "HTTP2");
        Http2WindowUpdateFrame windowUpdate = new Http2WindowUpdateFrame();
        // Raises the peer's view of the connection window by initialWindowSize; windowSize is
        // raised by the same amount below so the two stay in step.
        windowUpdate.setValue(initialWindowSize);
        writeBytes(windowUpdate.toBytes());
        logMessage("Send HTTP/2 Frame type is WindowUpdateFrame(" +
            windowUpdate.getFrameType() + ").", "HTTP2");
        windowSize += initialWindowSize;
        prefaceSent = true;
    }

    public void openStream(Vector headers, boolean endStream)
    {
        // Replaces any earlier HttpStatusText, so only the most recently opened stream is tracked.
        streamManager = new HttpStatusText(this);
        streamManager.setStreamId(nextStreamId);
        streamManager.writeHeaders(headers, endStream);
        nextStreamId += 2;
    }

    public void writeData(byte[] data, int offset, int length, boolean endStream)
    {
        if (streamManager.getStream() != null)
            streamManager.writeFrame(data, offset, length, endStream);
    }

    public void checkTimeout()
    {
        // A zero or negative timeout turns off the timeout check.
        if (timeoutSeconds <= 0)
            return;

        // The deadline is only moved by writes, so a stream with no writes for timeoutSeconds is
        // closed on the next check.
        if (streamManager != null && System.currentTimeMillis() > deadline)
            streamManager.closeStream();
    }

    public void flushStreams()
    {
        if (streamManager.getStream() != null)
            streamManager.flushStream();
    }

    public void resetSession() { reset(); }
    public void flush() { transport.waitRemaining(); }

    public void writeChunk(byte[] data, int offset, boolean endStream)
    {
        if (timeoutSeconds > 0)
            deadline = System.currentTimeMillis() + (timeoutSeconds * 1000);
        if (streamManager != null && streamManager.getStream() != null)
            streamManager.writeFrameChunk(data, offset, endStream);
    }

    public void writeBytes(byte[] data)
    {
        if (timeoutSeconds > 0)
            deadline = System.currentTimeMillis() + (timeoutSeconds * 1000);
        // Sends the whole array through writeRaw, which moves the deadline again and passes the
        // bytes to the transport.
        writeRaw(data, 0, data.length, 1);
    }

    public void writeRaw(byte[] data, int offset, int length, int mode)
    {
        if (timeoutSeconds > 0)
            deadline = System.currentTimeMillis() + (timeoutSeconds * 1000);
        transport.sendBytes(data, offset, length);
    }

    public void writeValue(int event, Object data)
    {
        transport.onEvent(event, data);
    }

    public void addHeader(String name, String value)
    {
        transport.addHeader(name, value);
    }

    public void log(String message, String category) { logMessage(message, category); }

    public void logMessage(String message, String category)
    {
        transport.logMessage(message, category);
    }
}
