/*
 * Runs one TCP connection on two background threads that share syncObject as both lock and wake-up
 * signal. ReaderThread opens the socket (directly, bound to a local address or port range, or
 * IPv6-first through SocketConnector), fills a circular buffer and cuts it into lines,
 * terminator-delimited records or blocks for onData. WriterThread stages outgoing bytes and copies
 * them to the socket, throttled by maxRate. openConnection starts a connect, and closeConnection
 * and disconnect tear it down. With an SslContextConfig handler, writes go to handler.writeChunk,
 * incoming socket bytes go to handler.feedInput, and the ring is filled through read();
 * HandshakeReader feeds the handler until flush() stops it.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;

/**
 * Socket connection reader/writer.
 */
class BaseConnection extends AbstractStore implements ByteTransport {

    /**
     * Disconnected.
     */
    static final int st_disconnected = 0;

    /**
     * Connection in progress.
     */
    static final int st_connecting = 1;

    /**
     * Connected.
     */
    static final int st_connected = 2;

    /**
     * Disconnection in progress.
     */
    static final int st_disconnecting = 3;

    /**
     * Waiting.
     */
    static final int st_waiting = 4;

    /**
     * Destroyed.
     */
    static final int st_destroyed = 5;

    /**
     * Writing.
     */
    static final int wt_writing = 3;

    /**
     * Blocking.
     */
    static final int wt_blocking = 2;

    /**
     * Last write was buffered.
     */
    static final int wt_buffered = 1;

    /**
     * Connection state.
     */
    private int state = st_disconnected;

    /**
     * Write thread blocking state.
     */
    private int blockState = 0;

    /**
     * I/O mode.
     */
    private int ioMode = 0;

    /**
     * The underlying socket.
     */
    private Socket socket = null;

    /**
     * Reader thread.
     */
    private ReaderThread reader = null;

    /**
     * Writer thread.
     */
    private WriterThread writer = null;

    /**
     * ReaderThread enable Happy Eyeballs.
     */
    private SocketConnector happyEyeballs = null;

    /**
     * The remote host.
     */
    private String remoteHost = "";

    /**
     * The remote port.
     */
    private int remotePort = 0;

    /**
     * The local host.
     */
    private String localHost = "";

    /**
     * The local port.
     */
    private int localPort = 0;

    /**
     * The SO_RCVBUF size.
     */
    private int receiveBufferSize = 1048576; // 1Mb

    /**
     * The SO_SNDBUF size.
     */
    private int sendBufferSize = 262144; // 256kb

    /**
     * Line mode.
     */
    private boolean lineMode = false;

    /**
     * The data terminator.
     */
    private byte[] terminator = EMPTY_BYTES;

    /**
     * The buffer size when reading data.
     */
    private int readBlockSize = 2048;

    /**
     * Limit of data read from the socket.
     */
    private int readLimit = 0;

    /**
     * The reading state.
     */
    private boolean readEnabled = true;

    /**
     * If SO_LINGER is enabled.
     */
    private boolean soLinger = true;

    /**
     * The SO_LINGER time.
     */
    private int lingerTime = 0;

    /**
     * If TCP_NODELAY is enabled.
     */
    private boolean tcpNoDelay = false;

    /**
     * If SO_KEEPALIVE is enabled.
     */
    private boolean keepAlive = false;

    /**
     * SO_KEEPALIVE idle time.
     */
    private int idleTimeout = 0;

    /**
     * SO_KEEPALIVE interval.
     */
    private int keepAliveInterval = 0;

    /**
     * SO_KEEPALIVE count.
     */
    private int keepAliveCount = 0;

    /**
     * SO_TIMEOUT timeout.
     */
    private int soTimeout = 100;

    /**
     * Last write would block flag.
     */
    private boolean wouldBlock = false;

    /**
     * Last write count.
     */
    private int writtenCount = 0;

    /**
     * Wait period in milliseconds used by WriterThread.awaitState, ReaderThread.waitForState and
     * HandshakeReader.waitDelay. With 1, an idle reader or writer that is not given a socket
     * within about a millisecond marks itself st_destroyed, and its thread ends.
     */
    private int waitMillis = 1;

    /**
     * Client that supplies the daemon-thread choice, proxy flags, logging, exception storage and
     * the waitRemaining pause used by the blocking loops here.
     */
    private SecureTcpClient owner = null;

    /**
     * Number of bytes sent to the other endpoint since rateWindowStart.
     */
    private long bytesSent = 0;

    /**
     * Bandwidth limit in bytes per second.
     */
    private long maxRate = 0;

    /**
     * Start time when the bandwidth began to be tested.
     */
    private long rateWindowStart = 0;

    /**
     * Last time when data output was done.
     */
    private long lastWriteTime = 0;

    /**
     * Local port-range.
     */
    private boolean localPortRange = false;

    /**
     * The security handler.
     */
    private SslContextConfig handler = null;

    /**
     * Thread that polls the socket during the TLS handshake. It is set in setHandler and cleared
     * in finishHandshake, and while it exists and has not stopped, awaitReader(false) leaves the
     * main reader paused.
     */
    private HandshakeReader handshakeReader = null;

    /**
     * The internal data buffer where data to be sent is held.
     */
    private ByteBuilder pendingBuffer = null;

    /**
     * true while data is passed to the handler.
     */
    private boolean delivering = false;

    /**
     * When true, a fixed local port is bound with SO_REUSEADDR on an unconnected socket before
     * connecting; it is also passed to SocketConnector.connect.
     */
    private boolean dualStack = false;
    /**
     * forceIpVersion is true exactly when ipVersion is 1 or 2, and it makes connectSocket prefer
     * an IPv6 remote address.
     */
    private boolean forceIpVersion = false;
    /**
     * ipVersion accepts 0 to 3; the value 3 turns on the SocketConnector IPv6-first attempt in
     * connectSocket.
     */
    private int ipVersion = 0;

    /**
     * List to save properties.
     */
    private Hashtable properties = null;

    /**
     * Initializes the BaseConnection object.
     *
     * @param owner the owner of this object.
     */
    BaseConnection(SecureTcpClient owner, Socket socket, Object syncObject) {
        // Shares the lock object with AbstractStore; every synchronized block and wait/notify in
        // this class uses it.
        super(syncObject);
        this.owner = owner;
        // May be null: openConnection hands this socket to the reader, which dials a fresh one
        // only when it is null.
        this.socket = socket;
    }

    /**
     * Sets a Socket object.
     */
    public void setSocket(Object socket) throws ProtocolException {
        // A non-Socket argument fails the cast with ClassCastException.
        setSocket((Socket)socket);
    }

    /**
     * Sets a Socket object.
     */
    public void setSocket(Socket socket) {
        synchronized (syncObject) {
            // Swaps the socket under an existing reader and writer by reopening their streams from
            // the new socket; a null or closed socket ends the connection at once.
            this.socket = socket;
            if (reader != null) reader.openInput();
            if (writer != null) writer.refreshOutput();
            if (socket == null || socket.isClosed()) closeConnection();
        }
    }

    /**
     * Gets the socket object.
     */
    public Object getSocketObject() {
        return getSocket();
    }

    /**
     * Gets the active Socket object.
     */
    public Socket getSocket() {
        return socket;
    }

    /**
     * Gets the bandwidth limit in bytes per second.
     */
    public long getMaxRate() {
        return maxRate;
    }

    /**
     * Sets the bandwidth limit in bytes per second.
     */
    public void setMaxRate(long maxRate) {
        this.maxRate = maxRate;
    }

    /**
     * Gets the socket properties.
     */
    public Hashtable getProperties() {
        // While a handler is installed the snapshot is refreshed on each call. Afterwards the call
        // returns the snapshot taken when the handler was dropped (in closeOutput or setBlocking),
        // or null if none was taken.
        if (handler != null)
            properties = handler.snapshotProperties();
        return properties;
    }

    /**
     * Sets the security handler.
     */
    public void setHandler(SslContextConfig handler) {
        this.handler = handler;
        // Reopens the reader input and writer output from the current socket, as setSocket does; a
        // missing or closed socket closes the connection.
        synchronized (syncObject) {
            if (reader != null) reader.openInput();
            if (writer != null) writer.refreshOutput();
            if (socket == null || socket.isClosed()) closeConnection();
        }
        if (handler != null) {
            // One HandshakeReader per handler. The main reader is paused first, so that only the
            // HandshakeReader reads the handshake bytes, and then the poller starts.
            if (handshakeReader == null) {
                handshakeReader = new HandshakeReader(owner != null && owner.useDaemonThreads, socket, this);
                awaitReader(true);
                handshakeReader.start();
            }
            // Registers this object, which is a ByteTransport, with the handler.
            this.handler.attach(this);
        }
    }

    private boolean usesProxy() {
        // When the owner reports a proxy, connectSocket builds sockets with Proxy.NO_PROXY so that
        // the connection is made directly rather than through JVM-wide proxy settings.
        return owner.isProxyEnabled();
    }

    void awaitReader(boolean isDataTransmission) throws ProtocolException {
        // Pausing (true) always applies. Resuming (false) is skipped while a HandshakeReader
        // exists and has not stopped, so the main reader stays paused during the handshake.
        if (isDataTransmission || handshakeReader == null || handshakeReader.isStopped())
            reader.setIdle(isDataTransmission);
    }

    void disconnect(boolean forceDisconnect, boolean waitDisconnection) throws ProtocolException {
        // A write is in progress when blockState is wt_blocking or wt_writing. Storing st_waiting
        // (4) in blockState tells writeDirect's loop to stop. With waitDisconnection, the caller
        // waits on syncObject (whose monitor it must hold) until writeDirect's finally block
        // resets blockState to 0.
        boolean isNotReady = (blockState == wt_blocking || blockState == wt_writing);
        if (isNotReady) {
            blockState = st_waiting;
            while (blockState == st_waiting && waitDisconnection) {
                try {
                    syncObject.wait();
                } catch (InterruptedException ex) {
                    if (detectThreadInterrupt.get())
                        threadInterruptedFlag.set(true);
                }
            }
        }

        // ioMode 0 is the synchronous mode: errors go to owner.setException and this method waits
        // below. ioMode 1 routes errors to onFailure.
        ioMode = waitDisconnection ? 0 : 1;
        int currentState = state;
        // forceDisconnect selects openConnection, which restarts the reader on the current socket.
        // Otherwise, an already disconnected connection returns without waiting.
        if (forceDisconnect) {
            openConnection();
        } else {
            if (state == st_disconnected) return;
            closeConnection();
        }
        // Loops on owner.waitRemaining until state differs from the value read before the call. If
        // the wait throws, the connection is closed and the exception is rethrown.
        if (ioMode == 0) { // synchronous
            while (currentState == state) {
                try {
                    owner.waitRemaining();
                } catch (ProtocolException ex) {
                    closeConnection();
                    throw ex;
                }
            }
        }
    }

    protected void openConnection() {
        // Starts a connect. The reader thread is reused if it is alive, not dialling and not
        // destroyed; otherwise it is replaced. The old writer is stopped so that its closeOutput
        // does not fire onDisconnected. The socket (possibly null) is then handed to the reader.
        state = st_connecting;
        blockState = 0;
        if (reader != null && !reader.isActive()) {
            reader.setClosed();
            reader = null;
        }
        if (reader == null) {
            reader = new ReaderThread(owner != null && owner.useDaemonThreads);
            reader.ipFallback = happyEyeballs;
            reader.start();
        }
        if (writer != null) {
            writer.stop();
            writer.finish();
        }
        // attachSocket sets the reader's own state to st_connecting and notifies; waitForState
        // then resets the ring buffer, and run calls connectSocket.
        reader.attachSocket(socket);
    }

    protected void closeConnection() {
        // Parks the reader, so its processLoop ends and waitForState follows, and asks the writer
        // to finish. The writer closes the socket, first draining staged bytes when soLinger is
        // on. onDisconnected then fires onDisconnect because the state is st_disconnecting.
        state = st_disconnecting;
        synchronized (syncObject) {
            if (reader != null) reader.setIdle();
            if (writer != null) writer.finish();
        }
        // Drops only this reference; the reader and writer hold their own until the writer closes
        // the socket.
        socket = null;
    }

    boolean isConnected() {
        return state == st_connected;
    }

    void setReadEnabled(boolean enabled) {
        synchronized (syncObject) {
            // Re-enabling reads while connected wakes a deliver call that is waiting for
            // readEnabled.
            readEnabled = enabled;
            if (state == st_connected && enabled) {
                HashtableUtil.notifyLock(syncObject);
            }
        }
    }

    void sendUrgentData(byte[] data) {
        // Each byte is sent with its own Socket.sendUrgentData call, which transmits the low eight
        // bits as TCP urgent data. Empty input or a disconnected state is a no-op, and any failure
        // becomes a ProtocolException with code 0.
        if (data == null || data.length <= 0 || !isConnected()) return;
        try {
            for(int i = 0; i < data.length; i++) {
                socket.sendUrgentData(data[i]);
            }
        } catch(Exception ex) {
            String msg = "Error sending TCP urgent data: " + ex.getMessage();
            throw new ProtocolException(0, msg);
        }
    }

    void writeData(byte[] buf) throws ProtocolException {
        // A null array is a no-op.
        if (buf == null) return;
        writeBytes(buf, 0, buf.length);
    }

    void writeBytes(byte[] buf, int off, int len) throws ProtocolException {
        synchronized (syncObject) {
            // Rejects a new write with code 135, after firing onWouldBlock, while an earlier write
            // is still writing, is blocked, or is being cancelled by disconnect (st_waiting).
            if (blockState == wt_writing || blockState == wt_blocking || blockState == st_waiting) {
                wouldBlock = true;
                onWouldBlock();
                throw new ProtocolException(135, "Operation would block.");
            }
            if (buf == null) return;
            // With owner.timeoutCount at zero the write is non-blocking: whatever the staging
            // buffer accepts is taken, a shortfall throws 135, and blockState becomes wt_buffered
            // so that getPendingCount reports the accepted count. Otherwise dispatchWrite blocks
            // until all bytes are staged.
            if (owner.timeoutCount == 0) {
                try {
                    writeOrQueue(buf, off, len, 1);
                } finally {
                    blockState = wt_buffered;
                }
            } else {
                dispatchWrite(buf, off, len, 1);
            }
        }
    }

    void dispatchWrite(byte[] data, int offset, int length, int logCode) throws ProtocolException {
        // With a handler, the bytes go to its writeChunk; without one, they go straight to
        // writeDirect.
        if (handler != null)
            handler.writeChunk(data, offset, length, logCode);
        else
            writeDirect(data, offset, length, logCode);
    }

    /**
     * Blocking write that calls writeSocket repeatedly until all bytes are staged. Example: 1000
     * bytes offered with 300 free. bufferData takes 300 and throws 135, so offset grows by 300,
     * length drops to 700 and blockState becomes wt_blocking. The loop pauses in
     * owner.waitRemaining until resumeIfBlocked (through finishWrite) sets wt_writing after the
     * writer drains. The next pass stages 700, and totalWritten reaches 1000.
     */
    void writeDirect(byte[] data, int offset, int length, int logCode) throws ProtocolException {
        writtenCount = 0;
        wouldBlock = false;
        blockState = wt_writing;
        int totalWritten = 0;
        try {
            while (true) {
                try {
                    if (blockState == wt_writing) {
                        writeSocket(data, offset, length, logCode);
                        totalWritten += writer.getWritten();
                        break;
                    } else if (blockState == st_waiting) {
                        // disconnecting.
                        break;
                    }
                } catch (ProtocolException ex) {
                    int code = ex.getErrorCode();
                    // Only code 135 (staging buffer full) is retried; any other error, such as
                    // 1117 after the connection dropped, propagates through the finally block.
                    if (code == 135) {
                        int written = writer.getWritten();
                        offset += written;
                        length -= written;
                        totalWritten += written;
                        blockState = wt_blocking;
                    } else {
                        throw ex;
                    }
                }
                owner.waitRemaining();
            }
        } finally {
            // Frees blockState for the next write and publishes the total staged, unless a
            // rejected writeBytes set wouldBlock in the meantime.
            blockState = 0;
            if (!wouldBlock) {
                writtenCount = totalWritten;
            }
        }
    }

    void flushPending(boolean wait) throws ProtocolException {
        // Sends bytes queued in pendingBuffer and drops from its front only what was accepted.
        // With wait=true, writeDirect blocks until all are staged. With wait=false, writeSocket
        // makes one attempt, and the accepted part is removed even when it throws 135, which then
        // propagates.
        if (pendingBuffer != null && pendingBuffer.length() > 0) {
            if (wait) {
                try {
                    writeDirect(pendingBuffer.toBytes(), 0, pendingBuffer.length(), 1);
                } finally {
                    pendingBuffer.removeRange(0, writtenCount);
                    writtenCount = 0;
                }
            } else {
                try {
                    writeSocket(pendingBuffer.toBytes(), 0, pendingBuffer.length(), 1);
                } finally {
                    pendingBuffer.removeRange(0, writer.getWritten());
                    writtenCount = 0;
                }
            }
        }
    }

    void writeOrQueue(byte[] data, int offset, int length, int logCode) throws ProtocolException {
        // Queued bytes are flushed first to keep output in order. While the handler runs,
        // delivering makes write() queue its bytes and flush without waiting, instead of blocking
        // in writeDirect.
        flushPending(false);
        if (handler != null) {
            try {
                delivering = true;
                handler.writeChunk(data, offset, length, logCode);
            } finally {
                delivering = false;
            }
        } else {
            writeSocket(data, offset, length, logCode);
        }
    }

    void writeSocket(byte[] data, int offset, int length, int logCode) throws ProtocolException {
        // Stages bytes for the writer thread while connected; otherwise it throws 1117.
        if (state == st_connected) {
            owner.fireRawRange(0, data, offset, length);
            try {
                writer.bufferData(data, offset, length);
            } finally {
                int count = writer.getWritten();
                owner.onTimeout(count);
                if (logCode != 1) {
                    byte[] sent = EMPTY_BYTES;
                    if (logCode == 2) {
                        sent = new byte[count];
                        System.arraycopy(data, offset, sent, 0, count);
                    }
                    onRawEvent(count, sent);
                }
                HashtableUtil.notifyLock(syncObject);
            }
        } else {
            throw new ProtocolException(1117, "Action impossible while not connected.");
        }
    }

    int getPendingCount() {
        // Reports the bytes taken by the last write: after a non-blocking writeBytes, the count
        // bufferData accepted; otherwise writtenCount from writeDirect or write(). Returns 0 when
        // not connected.
        synchronized (syncObject) {
            if (state != st_connected) return 0;
            return (blockState == wt_buffered) ? writer.getWritten() : writtenCount;
        }
    }

    void setLineMode(boolean val) {
        synchronized (syncObject) {
            lineMode = val;
        }
    }

    boolean isLineMode() {
        return lineMode;
    }

    void setTerminator(byte[] val) {
        synchronized (syncObject) {
            // Stores StringUtil2.copyBytes(val). While connected, clearing reader.ready makes
            // processLoop rewind scanPos to consumed and reparse undelivered bytes with the new
            // terminator.
            terminator = StringUtil2.copyBytes(val);
            if (state == st_connected) {
                reader.ready = false;
                HashtableUtil.notifyLock(syncObject);
            }
        }
    }

    byte[] getTerminator() {
        return terminator;
    }

    void setReadLimit(int val) {
        synchronized (syncObject) {
            // Caps the limit at readBlockSize; for example, 5000 with the default block size of
            // 2048 stores 2048. A value of 0 means readBlockSize alone bounds each piece. Clearing
            // reader.ready makes undelivered bytes be reparsed under the new limit.
            if (val > readBlockSize) val = readBlockSize;
            readLimit = val;
            if (state == st_connected) {
                reader.ready = false;
                HashtableUtil.notifyLock(syncObject);
            }
        }
    }

    int getReadLimit() {
        return readLimit;
    }

    void setReadBlockSize(int val) {
        synchronized (syncObject) {
            // Non-positive sizes are ignored. The ring buffer is sized from readBlockSize only in
            // resetState at connect time, so a change while connected does not resize it.
            if (val <= 0) return;
            readBlockSize = val;
            if (state == st_connected)
                HashtableUtil.notifyLock(syncObject);
        }
    }

    int getReadBlockSize() {
        return readBlockSize;
    }

    void setSoLinger(boolean val) throws ProtocolException {
        synchronized (syncObject) {
            // The mapping applied to a live socket (and by configureSocket at connect) works as
            // follows. soLinger on with lingerTime 0 disables SO_LINGER. soLinger on with a time
            // lingers that many seconds on close. soLinger off enables SO_LINGER with 0, which
            // makes close reset the connection. soLinger also decides whether WriterThread.finish
            // closes the socket at once (off) or lets staged bytes drain first (on).
            soLinger = val;
            if (state == st_connected) {
                try {
                    if (val) {
                        if (lingerTime == 0)
                            socket.setSoLinger(false, 0);
                        else
                            socket.setSoLinger(true, lingerTime);
                    } else {
                        socket.setSoLinger(true, 0);
                    }
                } catch (IOException ex) {
                    throw new ProtocolException(700, "System error: " + ex.getMessage());
                }
            }
        }
    }

    boolean isSoLinger() {
        return soLinger;
    }

    void setLingerTime(int val) throws ProtocolException {
        // Reapplies the current soLinger setting so that a new time takes effect on a live socket.
        lingerTime = val;
        setSoLinger(soLinger);
    }

    int getLingerTime() {
        return lingerTime;
    }

    void setOOBInline(boolean val) throws ProtocolException {
        // Applied only to a live socket and never stored, so it does not carry over to the next
        // connection.
        synchronized (syncObject) {
            if (state == st_connected) {
                try {
                    socket.setOOBInline(val);
                } catch (IOException ex) {
                    throw new ProtocolException(700, "Cannot set OOBInline: " + ex.getMessage());
                }
            }
        }
    }

    void setTcpNoDelay(boolean val) throws ProtocolException {
        // The value is stored before the connected check, so it still takes effect at the next
        // connect even though the call throws 212. configureSocket applies it only when it is
        // true.
        synchronized (syncObject) {
            tcpNoDelay = val;
            if (state == st_connected) {
                throw new ProtocolException(212, "Cannot change TcpNoDelay when connected.");
            }
        }
    }

    boolean isTcpNoDelay() {
        return tcpNoDelay;
    }

    void setKeepAlive(boolean val) throws ProtocolException {
        // Stored for configureSocket, which only turns keep-alive on; while connected it is also
        // applied to the socket at once.
        synchronized (syncObject) {
            keepAlive = val;
            if (state == st_connected) {
                try {
                    socket.setKeepAlive(val);
                } catch (SocketException ex) {
                    throw new ProtocolException(ex);
                }
            }
        }
    }

    boolean isKeepAlive() {
        return keepAlive;
    }

    void setIdleTimeout(int val) throws ProtocolException {
        synchronized (syncObject) {
            idleTimeout = val;
        }
    }

    int getIdleTimeout() {
        return idleTimeout;
    }

    void setKeepAliveInterval(int val) throws ProtocolException {
        // TCP_KEEPINTERVAL is looked up by reflection from jdk.net.ExtendedSocketOptions and set
        // through Socket.setOption. If the class, field or method is missing, or the socket
        // rejects the option, the exception is wrapped in a ProtocolException. The socket is
        // touched only while connected.
        synchronized (syncObject) {
            keepAliveInterval = val;
            if (state == st_connected) {
                try {
                    Class opt = Class.forName("jdk.net.ExtendedSocketOptions");
                    Field fld = opt.getField("TCP_KEEPINTERVAL");
                    Method m = socket.getClass().getMethod("setOption", new Class[]{Class.forName("java.net.SocketOption"), Object.class});
                    m.invoke(socket, fld.get(null), val);
                } catch (Exception ex) {
                    throw new ProtocolException(ex);
                }
            }
        }
    }

    int getKeepAliveInterval() {
        return keepAliveInterval;
    }

    void setKeepAliveCount(int val) throws ProtocolException {
        // Follows the same reflective path as setKeepAliveInterval, using TCP_KEEPCOUNT.
        synchronized (syncObject) {
            keepAliveCount = val;
            if (state == st_connected) {
                try {
                    Class opt = Class.forName("jdk.net.ExtendedSocketOptions");
                    Field fld = opt.getField("TCP_KEEPCOUNT");
                    Method m = socket.getClass().getMethod("setOption", new Class[]{Class.forName("java.net.SocketOption"), Object.class});
                    m.invoke(socket, fld.get(null), keepAliveCount);
                } catch (Exception ex) {
                    throw new ProtocolException(ex);
                }
            }
        }
    }

    int getKeepAliveCount() {
        return keepAliveCount;
    }

    void setSoTimeout(int val) throws ProtocolException {
        // Applied whenever a socket reference exists, whatever the state. A read timeout surfaces
        // as InterruptedIOException, which fillBuffer and readStream treat as "no data". As a
        // result, processLoop rechecks state and settings every soTimeout milliseconds (100 by
        // default).
        synchronized (syncObject) {
            soTimeout = val;
            if (socket == null) return;
            try {
                socket.setSoTimeout(soTimeout);
            } catch (SocketException ex) {
                throw new ProtocolException(ex);
            }
        }
    }

    int getSoTimeout() {
        // Prefers the live socket's value and falls back to the stored one when there is no socket
        // or the query fails.
        if (socket != null) {
            try {
                return socket.getSoTimeout();
            } catch(IOException ex) {
            }
        }
        return soTimeout;
    }

    void setReceiveBufferSize(int val) throws ProtocolException {
        // Buffer sizes are set through ScriptSession's tools helper. The receive size also feeds
        // the ring buffer size in resetState, but only at the next connect.
        synchronized (syncObject) {
            receiveBufferSize = val;
            if (state == st_connected) {
                try {
                    ScriptSession.getTools().setSocketReceiveBuffer(socket, val);
                } catch (SocketException ex) {
                    throw new ProtocolException(ex);
                }
            }
        }
    }

    int getReceiveBufferSize() {
        return receiveBufferSize;
    }

    void setSendBufferSize(int val) throws ProtocolException {
        synchronized (syncObject) {
            // After SO_SNDBUF changes, requestReset makes the writer reallocate its staging arrays
            // at the new size once they are empty, so staged bytes are kept.
            sendBufferSize = val;
            if (state == st_connected) {
                try {
                    ScriptSession.getTools().setSocketSendBuffer(socket, val);
                    writer.requestReset(); // reset buffer size.
                } catch (SocketException ex) {
                    throw new ProtocolException(ex);
                }
            }
        }
    }

    int getSendBufferSize() {
        return sendBufferSize;
    }

    void setLocalHost(String val) throws ProtocolException {
        // Endpoints may change only while disconnected or disconnecting; null becomes an empty
        // string.
        synchronized (syncObject) {
            if (state != st_disconnected && state != st_disconnecting) {
                throw new ProtocolException(107, "Cannot change the LocalHost at this time. A connection is in progress.");
            }
            localHost = (val != null) ? val : "";
        }
    }

    String getLocalHost() {
        // While connected, returns the socket's actual local address rather than the configured
        // one.
        synchronized (syncObject) {
            if (state == st_connected) {
                return socket.getLocalAddress().getHostAddress();
            }
            return localHost;
        }
    }

    void setLocalPort(int val) throws ProtocolException {
        synchronized (syncObject) {
            if (state != st_disconnected && state != st_disconnecting) {
                throw new ProtocolException(106, "Cannot change the LocalPort at this time. A connection is in progress.");
            }
            localPort = val;
        }
    }

    int getLocalPort() {
        // While connected, returns the socket's bound local port rather than the configured one.
        synchronized (syncObject) {
            if (state == st_connected) {
                return socket.getLocalPort();
            }
            return localPort;
        }
    }

    void setRemoteHost(String val) throws ProtocolException {
        // An empty remoteHost is accepted here but later makes connectSocket fail with 102.
        synchronized (syncObject) {
            if (state != st_disconnected && state != st_disconnecting) {
                throw new ProtocolException(101, "Cannot change the RemoteHost at this time. A connection is in progress.");
            }
            remoteHost = (val != null) ? val : "";
        }
    }

    String getRemoteHost() {
        // While connected, returns the address the socket is actually connected to.
        synchronized (syncObject) {
            if (state == st_connected)
                return socket.getInetAddress().getHostAddress();
            return remoteHost;
        }
    }

    void setRemotePort(int val) throws ProtocolException {
        synchronized (syncObject) {
            if (state != st_disconnected && state != st_disconnecting) {
                throw new ProtocolException(100, "Cannot change the RemotePort at this time. A connection is in progress.");
            }
            remotePort = val;
        }
    }

    void setForceIpVersion(boolean value) {
        // true selects ipVersion 1 and false selects 0; neither touches happyEyeballs.
        forceIpVersion = value;
        ipVersion = value ? 1 : 0;
    }
    boolean isForceIpVersion() {
        return forceIpVersion;
    }

    void setIpVersion(int value) {
        // Accepts only 0 to 3. Values 1 and 2 force the IPv6 preference, and 3 creates a fresh
        // SocketConnector; the other accepted values drop it. A reader created by openConnection
        // copies happyEyeballs into its ipFallback.
        if (value != 0 && value != 1 && value != 2 && value != 3)
            throw new ProtocolException("Invalid IPVersion value.");
        ipVersion = value;
        forceIpVersion = (ipVersion == 1) || (ipVersion == 2);
        happyEyeballs = (ipVersion == 3) ? new SocketConnector() : null;
    }
    int getIpVersion() {
        return ipVersion;
    }
    boolean isDualStack() {
        return dualStack;
    }
    void setDualStack(boolean value) {
        dualStack = value;
    }

    boolean hasPendingData() {
        // Unread bytes remain while the ring's consumed index differs from filled.
        synchronized (syncObject) {
            if (state == st_connected) {
                return reader.consumed != reader.filled;
            }
            return false;
        }
    }

    private void onError(ProtocolException ex) {
        // Connect failures: the synchronous mode stores the exception on the owner and wakes
        // waiters, and the asynchronous mode reports it through onFailure.
        state = st_disconnected;
        if (ioMode == 0) { // synchronous
            owner.setException((Exception) ex);
            HashtableUtil.notifyLock(syncObject);
        } else {
            onFailure(ex);
        }
    }

    void configureSocket(Socket socket, boolean isReattach) {
        // isReattach=true applies fixed neutral options: 65535-byte buffers, SO_LINGER,
        // TCP_NODELAY and keep-alive off, and SO_TIMEOUT 0, so reads block indefinitely.
        // isReattach=false applies the configured values. Each option is set separately and its
        // failure is swallowed, so one rejected option does not stop the rest.
        if (isReattach) {
            try {
                ScriptSession.getTools().setSocketSendBuffer(socket, 65535);
            } catch (SocketException ignore) { }
            try {
                ScriptSession.getTools().setSocketReceiveBuffer(socket, 65535);
            } catch (SocketException ignore) { }
            try {
                socket.setSoLinger(false, 0);
            } catch (SocketException ignore) { }
            try {
                socket.setTcpNoDelay(false);
            } catch (SocketException ignore) { }
            try {
                socket.setKeepAlive(false);
            } catch (SocketException ignore) { }
            try {
                socket.setSoTimeout(0);
            } catch(SocketException ignore) { }
        } else {
            try {
                ScriptSession.getTools().setSocketSendBuffer(socket, sendBufferSize);
            } catch (SocketException ignore) { }
            try {
                ScriptSession.getTools().setSocketReceiveBuffer(socket, receiveBufferSize);
            } catch (SocketException ignore) { }
            if (isSoLinger()) {
                if (lingerTime == 0) {
                    try {
                        socket.setSoLinger(false, 0);
                    } catch (SocketException ignore) {
                    }
                } else {
                    try {
                        socket.setSoLinger(true, lingerTime);
                    } catch (SocketException ignore) {
                    }
                }
            } else {
                try {
                    socket.setSoLinger(true, 0);
                } catch (SocketException ignore) {
                }
            }
            // Nagle's algorithm is turned off only when tcpNoDelay is configured; otherwise the
            // socket default stays.
            if (isTcpNoDelay()) {
                try {
                    socket.setTcpNoDelay(tcpNoDelay);
                } catch (SocketException ignore) {
                }
            }
            if (isKeepAlive()) {
                try {
                    socket.setKeepAlive(true);
                } catch (SocketException ignore) {
                }
            }
            try {
                socket.setSoTimeout(soTimeout);
            } catch (SocketException ignore) {
            }
        }
    }

    private void attachWriter(Socket socket) {
        // Runs on the reader thread with syncObject held. A writer that is not idle in awaitState
        // is terminated and replaced. attachSocket then allocates three staging arrays of
        // sendBufferSize and opens the output stream.
        this.socket = socket;
        if (writer != null && !writer.isDone()) {
            writer.terminate();
            writer = null;
        }
        if (writer == null) {
            writer = new WriterThread(owner != null && owner.useDaemonThreads);
            writer.start();
        }
        writer.attachSocket(socket);
    }

    private void onConnected() {
        // Marks the connection up, wakes waiters, reports success through onFailure(null) and lets
        // finishWrite fire onReady.
        state = st_connected;
        HashtableUtil.notifyLock(syncObject);
        owner.onTimeout(0);
        onFailure(null);
        finishWrite();
    }

    private void onDisconnected(ProtocolException ex) {
        // A write blocked for staging space is switched back to wt_writing, so writeDirect retries
        // and fails with 1117 instead of waiting on.
        if (blockState == wt_blocking) {
            blockState = wt_writing;
        }
        if (ioMode == 0) {
            owner.setException((Exception) ex); // synchronous
        }
        // onDisconnect fires only when the connection was in st_disconnecting, that is, after
        // closeConnection or setBlocking(true). In synchronous mode it receives the exception
        // stored on the owner.
        boolean wasConnected = (state == st_disconnecting);
        state = st_disconnected;

        if (wasConnected) {
            onDisconnect(((ioMode == 0) ? owner.exception : ex));
        }

        HashtableUtil.notifyLock(syncObject);
    }

    private void finishWrite() {
        // Called when staging space frees up or the connection opens. It resumes a blocked
        // writeDirect, or fires onReady when no write is blocked.
        if (blockState == wt_blocking) {
            blockState = wt_writing;
        } else {
            onReady();
        }
        HashtableUtil.notifyLock(syncObject);
    }

    /**
     * Empty hooks for subclasses. onData runs on the reader thread with syncObject held;
     * onRawEvent runs on the thread that is writing.
     */
    public void onRawEvent(int count, byte[] sent) {
    }

    public void onFailure(ProtocolException error) {
    }

    public void onDisconnect(ProviderException error) {
    }

    public void onData(byte[] buffer, boolean isComplete) {
    }

    @Override
    public void logMessage(int level, String msg) {
    }

    public void onReady() {
    }

    public void onWouldBlock() {
    }

    /**
     * Stages outgoing bytes and writes them to the socket on its own thread. Callers fill current
     * (buffers[0] or buffers[1]) under syncObject. writeLoop copies the filled part into
     * buffers[2], switches current to the other array, and writes buffers[2] outside the lock, so
     * staging can continue during the blocking socket write.
     */
    class WriterThread implements Runnable {

        /**
         * The writer's own state, separate from the connection state: st_waiting while idle in
         * awaitState, st_connecting after attachSocket, st_connected while writing,
         * st_disconnecting after finish, and st_destroyed once terminated or timed out.
         */
        private int state = st_waiting;
        private volatile Socket socket;
        private volatile OutputStream output;
        private Thread thread;
        /**
         * written holds the bytes the last bufferData call accepted. fill counts bytes staged in
         * current. reset flags a pending resize of the staging arrays. blocked marks that the last
         * bufferData overflowed. When running is false, disconnect and error reporting are
         * suppressed.
         */
        private int written;
        private byte[][] buffers;
        private byte[] current;
        private int fill;
        private byte index;
        private boolean reset;
        private boolean blocked;
        private boolean running = true;

        public WriterThread(boolean useDaemonThreads) {
            thread = newThread(this);
            thread.setDaemon(useDaemonThreads);
        }

        /**
         * Starts the thread.
         */
        public void start() {
            thread.start();
        }

        /**
         * Returns true if the thread is waiting.
         */
        private boolean isDone() {
            // attachWriter reuses only a writer that is idle in awaitState.
            return state == st_waiting;
        }

        private void stop() {
            // Clearing running keeps closeOutput from firing onDisconnected, stops resumeIfBlocked
            // from resuming, and silences write errors.
            running = false;
        }

        /**
         * Forces writer thread termination.
         */
        private void finish() {
            // With soLinger off, the socket is closed here without draining. With it on, writeLoop
            // sends what is staged, returns because the state is no longer st_connected, and run
            // closes the socket.
            if (state == st_destroyed) return;
            state = st_disconnecting;
            if (!soLinger && socket != null) {
                closeOutput();
            }
            HashtableUtil.notifyLock(syncObject);
        }

        /**
         * socket has new output stream.
         */
        private void refreshOutput() {
            // Reopens the output stream from the connection's current socket. Any failure leaves
            // output null, and writeLoop then skips the socket write.
            socket = BaseConnection.this.socket;
            try {
                if (socket != null) {
                    output = socket.getOutputStream();
                } else {
                    output = null;
                }
            } catch (Exception ex) {
                output = null;
            }
        }

        /**
         * Closes the socket connection and disables any further reply.
         */
        private void closeOutput() {
            // Ends the handler first if the connection is still active, keeps a snapshot of its
            // properties for getProperties, and then closes the socket through the owner. A close
            // failure becomes the exception passed to onDisconnected.
            ProtocolException ex = null;
            if (handler != null) {
                if (BaseConnection.this.state != st_disconnected && BaseConnection.this.state != st_disconnecting) {
                    handler.closeHandler();
                }
                properties = handler.snapshotProperties();
                handler = null;
            }
            try {
                owner.closeSocketPair(false, socket);
            } catch (IOException e) {
                ex = new ProtocolException(e);
            }
            socket = null;
            output = null;
            synchronized (syncObject) {
                if (running) {
                    onDisconnected(ex);
                }
            }
        }

        /**
         * Changes the socket.
         */
        private void attachSocket(Socket socket) {
            // Resets staging for a new connection. current is taken from buffers[index] before
            // index is cleared; index only ever holds 0 or 1, and both arrays are empty here.
            this.socket = socket;
            state = st_connecting;
            written = 0;
            buffers = new byte[3][sendBufferSize];
            current = buffers[index];
            fill = 0;
            index = 0;
            reset = false;
            blocked = false;
            running = true;
            try {
                output = socket.getOutputStream();
            } catch (IOException ex) {
                // A failed getOutputStream leaves output null, so awaitState marks the writer
                // destroyed, and the error is reported.
                output = null;
                reportError(new ProtocolException(ex));
            }
        }

        /**
         * Terminates the write thread.
         */
        private void terminate() {
            state = st_destroyed;
            running = false;
        }

        /**
         * Requests a buffer reset. Used when the socket buffer is resized.
         */
        private void requestReset() {
            // writeLoop applies the reset only when fill is 0, so the resize never discards staged
            // bytes.
            reset = true;
        }

        /**
         * Buffers data to be sent.
         */
        private void bufferData(byte[] data, int offset, int length) throws ProtocolException {
            // Takes as many bytes as the current staging array has room for. Example: with
            // 262144-byte arrays, fill at 262000 and 500 bytes offered, written is 144 and fill
            // reaches 262144. Since 144 < 500, blocked is set and code 135 is thrown, and the
            // caller reads getWritten to skip the accepted part.
            written = Math.min(current.length - fill, length);
            System.arraycopy(data, offset, current, fill, written);
            fill += written;
            if (written < length) {
                blocked = true;
                onWouldBlock();
                throw new ProtocolException(135, "Operation would block.");
            }
        }

        /**
         * Returns the number of bytes written.
         */
        private int getWritten() {
            return written;
        }

        private void resumeIfBlocked() {
            // After a socket write has drained a staging array, a producer that overflowed is
            // resumed through finishWrite.
            synchronized (syncObject) {
                if (running && blocked) {
                    blocked = false;
                    finishWrite();
                }
            }
        }

        /**
         * Writer loop.
         */
        private void writeLoop() {
            // The loop ends only when nothing is staged and the writer is no longer connected, so
            // staged bytes are flushed before shutdown.
            while (true) {
                synchronized (syncObject) {
                    if (fill == 0) {
                        if (state != st_connected) return;
                        try {
                            syncObject.wait();
                        } catch (InterruptedException ex) {
                            if (detectThreadInterrupt.get()) {
                                threadInterruptedFlag.set(true);
                            }
                        }
                    }
                    // The resize happens only when nothing is staged, so the bytes in current are
                    // kept.
                    if (reset && fill == 0) {
                        reset = false;
                        buffers = new byte[3][sendBufferSize];
                        current = buffers[index];
                    }
                }
                if (fill > 0) {
                    try {
                        byte[] buf;
                        int count;
                        synchronized (syncObject) {
                            // Copying into buffers[2] and switching current lets bufferData refill
                            // the other array while the socket write below runs without the lock.
                            buf = buffers[2];
                            count = fill;
                            System.arraycopy(current, 0, buf, 0, count);
                            index = (byte)(1 - index);
                            current = buffers[index];
                            fill = 0;
                            // throttle may pause repeatedly here while syncObject is still held.
                            throttle();
                        }
                        if (output != null) {
                            output.write(buf, 0, count);
                            synchronized (syncObject) {
                                lastWriteTime = System.currentTimeMillis();
                                bytesSent += count;
                            }
                            resumeIfBlocked();
                        }
                    } catch (IOException ex) {
                        // A failed socket write is reported only while running. The loop continues
                        // and exits once the state leaves st_connected with nothing staged.
                        synchronized (syncObject) {
                            if (running) {
                                reportError(new ProtocolException(ex));
                            }
                        }
                    }
                }
            }
        }

        /**
         * Wait for the start up state.
         */
        private void awaitState() {
            // Waits up to waitMillis for attachSocket. st_connecting becomes st_connected when
            // there is an output stream and st_destroyed when there is none. A timeout also
            // destroys the writer, which ends run.
            synchronized (syncObject) {
                long start = System.currentTimeMillis();
                while (true) {
                    long wait = start + waitMillis - System.currentTimeMillis();
                    if (state == st_connecting) {
                        state = (output == null) ? st_destroyed : st_connected;
                        break;
                    } else if (wait <= 0) {
                        state = st_destroyed;
                        break;
                    } else {
                        state = st_waiting;
                        try {
                            syncObject.wait(wait);
                        } catch (InterruptedException ex) {
                            if (detectThreadInterrupt.get()) {
                                threadInterruptedFlag.set(true);
                            }
                        }
                    }
                }
            }
        }

        private long currentRate() {
            // Returns bytes per second since rateWindowStart. An idle gap of more than 60 seconds
            // restarts the window, which also covers the initial zero timestamps. Returns -1 when
            // maxRate is 0 or negative (no limit) and 0 in the first millisecond of a window.
            // Example: 500000 bytes over 2000 ms gives 250000.
            synchronized(syncObject) {
                long now = System.currentTimeMillis();
                if (now - lastWriteTime > 60000) {
                    lastWriteTime = rateWindowStart = now;
                    bytesSent = 0;
                }
                if (maxRate <= 0) return -1;
                if (now - rateWindowStart <= 0) return 0;
                if (bytesSent < 0) bytesSent = 0;
                return (long)((double)bytesSent / ((now - rateWindowStart) / 1000.0));
            }
        }

        private void throttle() {
            // Example: with maxRate 200000 and 500000 bytes sent over 2000 ms, the measured 250000
            // exceeds the limit. owner.waitRemaining is called until the elapsed time reaches
            // about 2500 ms, where the rate falls to 200000, and the chunk is then written.
            long rate = currentRate();
            if (rate < 0) return;
            while (rate > maxRate) {
                owner.waitRemaining();
                rate = currentRate();
            }
        }

        /**
         * Executes the thread.
         */
        public void run() {
            // Each cycle waits for a socket, writes until shut down, then closes. When the owner
            // reports an SSL session object and getBcfipsFlag is set, closing first waits in 20 ms
            // steps until the reader thread has ended.
            Thread.currentThread().setName(owner.getClass() + " writer");
            while (state != st_destroyed) {
                awaitState();
                writeLoop();
                synchronized (syncObject) {
                    if (socket != null) {
                        if (owner.getSslSessionObjectValue() != null && owner.getBcfipsFlag()) {
                            while (reader != null && reader.isAlive()) {
                                try {
                                    syncObject.wait(20);
                                } catch (Exception ex) {
                                }
                            }
                        }
                        closeOutput();
                    }
                }
            }
        }
    }

    /**
     * Connects the socket and turns received bytes into onData calls. Incoming bytes live in a
     * circular buffer: consumed marks the first undelivered byte, scanPos the parse cursor and
     * filled the next free slot. One slot is kept empty, so consumed == filled means empty. Each
     * run cycle connects, processes until the state leaves st_connected, and then waits for the
     * next attachSocket.
     */
    class ReaderThread implements Runnable {

        /**
         * The reader's own state, distinct from the connection state. attachSocket sets it to
         * st_connecting and resetState to st_connected. setIdle() or a failed connect sets
         * st_waiting, and setClosed or a waitForState timeout sets st_destroyed.
         */
        private int state = st_waiting;
        private volatile Socket socket;
        private volatile InputStream input;
        /**
         * hasUnread and a cleared ready both make processLoop rewind scanPos to consumed. ready is
         * cleared when the terminator or read limit changes; hasUnread is set at end of stream
         * while bytes remain.
         */
        private boolean hasUnread = false;
        private boolean ready = true;
        /**
         * connectDone is false only while connectSocket is dialling a new socket, so isActive
         * reports the thread as unusable meanwhile. retryPending holds an end of stream while the
         * owner's deferred remote-close handling runs.
         */
        private boolean connectDone = true;
        private boolean retryPending = false;
        private byte[] buffer;
        private byte[] userBuffer = null;
        /**
         * dirty means new bytes arrived or a rewind happened, so parsing should run; it is cleared
         * when nothing more can be cut.
         */
        private boolean dirty;
        private int consumed;
        private int scanPos;
        private int filled;
        /**
         * Holds the CR or LF that ended the last line, so skipLineFeed can drop the LF of a CRLF
         * pair; -1 when there is none.
         */
        private int lastByte = -1;
        /**
         * paused stops socket reads and is set through setIdle(boolean). busy is true while
         * processLoop is inside fillBuffer. waiting is set after each read so that setIdle can
         * tell the read has returned.
         */
        boolean paused = false;
        boolean waiting;
        boolean busy = false;
        /**
         * scratch is the 16384-byte read array used when a handler is installed. ipFallback is the
         * SocketConnector copied from happyEyeballs when the reader was created.
         */
        private byte[] scratch = null;
        private SocketConnector ipFallback = null;
        private Thread thread;

        public ReaderThread(boolean useDaemonThreads) {
            thread = newThread(this);
            thread.setDaemon(useDaemonThreads);
        }

        public void start() {
            thread.start();
        }

        public boolean isAlive() {
            return thread.isAlive();
        }

        private boolean isActive() {
            // openConnection reuses the thread only if it is alive, not dialling and not
            // destroyed.
            return thread.isAlive() && connectDone && state != st_destroyed;
        }

        /**
         * socket has new input stream.
         */
        private void openInput() {
            // Switches to the input stream of the connection's current socket; a failure leaves
            // input null. Clearing retryPending lets reads resume on the new stream.
            socket = BaseConnection.this.socket;
            try {
                if (socket != null) {
                    input = socket.getInputStream();
                } else {
                    input = null;
                }
            } catch (Exception ex) {
                input = null;
            }
            retryPending = false;
        }

        void setIdle(boolean isDataTransmission) throws ProtocolException {
            // Sets paused. If a read is in progress on another thread, it then waits through
            // owner.waitRemaining until processLoop reports that the read has returned. The reader
            // thread itself skips the wait.
            synchronized (syncObject) {
                paused = isDataTransmission;
                if (!busy) return;
                waiting = false;
                while (!waiting && thread != HashtableUtil.currentThread()) {
                    owner.waitRemaining();
                }
            }
        }

        private void setIdle() {
            // Parks the reader: processLoop exits and waitForState waits for the next
            // attachSocket. A destroyed reader stays destroyed.
            if (state == st_destroyed) return;
            state = st_waiting;
            HashtableUtil.notifyLock(syncObject);
        }

        private void attachSocket(Socket socket) {
            this.socket = socket;
            state = st_connecting;
            // The notify wakes a waitForState that is waiting for this socket.
            HashtableUtil.notifyLock(syncObject);
        }

        private void resetState() {
            // Builds a fresh ring of size max(readBlockSize, min(65536, receiveBufferSize)) + 1.
            // With defaults that is max(2048, min(65536, 1048576)) + 1 = 65537; the extra slot is
            // the one kept empty, so 65536 unread bytes fit. With owner.reduceMemoryAllocation,
            // one userBuffer of that length is reused for every delivery, and
            // owner.reducedBufferSize carries the valid length.
            state = st_connected;
            lastByte = -1;
            readLimit = getReadLimit();
            hasUnread = false;
            buffer = new byte[Math.max(readBlockSize, Math.min(65536, receiveBufferSize)) + 1];
            dirty = false;
            ready = true;
            filled = 0;
            scanPos = 0;
            consumed = 0;
            userBuffer = (!owner.reduceMemoryAllocation) ? null : new byte[buffer.length];
        }

        private void setClosed() {
            state = st_destroyed;
        }

        private void connectSocket() {
            // Runs only when resetState has left the reader st_connected. A pre-attached socket is
            // used as is; otherwise a new one is dialled. The state is rechecked under the lock
            // before and after dialling, so a disconnect during the dial closes the new socket.
            synchronized (syncObject) {
                if (state != st_connected) return;
            }
            // isAttached decides ownership: on failure, only a socket dialled here is closed.
            boolean isAttached = socket != null;
            try {
                if (!isAttached) {
                    if (remoteHost.length() == 0) {
                        if (owner.isFirewallActive()) {
                            throw new ProtocolException(102, "The FirewallHost address is invalid.");
                        } else {
                            throw new ProtocolException(102, "The RemoteHost address is invalid.");
                        }
                    }
                    synchronized (syncObject) {
                        if (state != st_connected) return;
                        connectDone = false;
                    }
                    // isIPv6 starts true when ipVersion is 1 or 2. For ipVersion 3 it comes from
                    // the SocketConnector: an earlier success reuses the recorded family
                    // (isSecure); otherwise connect tries IPv6, and a null socket falls back to
                    // IPv4.
                    boolean isIPv6 = isForceIpVersion();
                    if (ipVersion == 3) {
                        owner.log(3, "HappyEyeballs: Local Address: " + localHost + ", Remote Address: " + remoteHost, "Info");
                        ipFallback.setAddresses(localHost, remoteHost);
                        if (ipFallback.isConnected()) {
                            isIPv6 = ipFallback.isSecure();
                            owner.log(3, "HappyEyeballs: Connect to remote host with " + (isIPv6 ? "IPv6" : "IPv4"), "Info");
                        } else {
                            socket = ipFallback.connect(localPort, remotePort, isDualStack(), usesProxy()); // Try to connect to IPv6
                            if (socket == null) {
                                owner.log(3, "HappyEyeballs: Failed to connect to remote host with IPv6", "Info");
                                isIPv6 = false; // Retry with IPv4
                            } else {
                                isIPv6 = true;
                            }
                        }
                    }
                    if (socket == null) {
                        // When IPv6 is wanted but the remote name resolved to an IPv4 address, it
                        // is resolved again through HashtableUtil.resolveAddress with true.
                        InetAddress remoteAddr = InetAddress.getByName(remoteHost);
                        if (isIPv6 && (remoteAddr.getClass() == Inet4Address.class)) {
                            remoteAddr = HashtableUtil.resolveAddress(remoteHost, true);
                        }
                        // A local endpoint is bound when a local host, port or port range is
                        // configured. An empty local host becomes localhost for a loopback remote
                        // and this machine's host name otherwise. The first local address of the
                        // same address class as the remote is used; if there is none, the error is
                        // 1118.
                        if (localHost.length() > 0 || localPort != 0 || localPortRange) {
                            String host = localHost;
                            if (host == null || host.length() == 0) {
                                host = "localhost";
                                if (!remoteAddr.isLoopbackAddress()) {
                                    host = java.net.InetAddress.getLocalHost().getHostName();
                                }
                            }
                            InetAddress addr = null;
                            InetAddress[] list = java.net.InetAddress.getAllByName(host);
                            for (int k = 0; k < list.length; k++) {
                                if (list[k].getClass() == remoteAddr.getClass()) {
                                    addr = list[k];
                                    host = addr.getHostAddress();
                                    break;
                                }
                            }
                            if (addr == null) {
                                throw new ProtocolException(1118, "The LocalHost address is invalid.");
                            }
                            // When a SecurityManager is installed, each chosen local host and port
                            // is checked with checkConnect first.
                            SecurityManager sm = System.getSecurityManager();
                            if (localPort != 0) {
                                if (sm != null) {
                                    sm.checkConnect(host, localPort);
                                }
                                // Dual stack uses an unconnected socket with SO_REUSEADDR, bound
                                // and then connected, so the local port can be bound again while
                                // an earlier connection on it is still closing.
                                if (isDualStack()) {
                                    if (usesProxy()) {
                                        socket = new Socket(Proxy.NO_PROXY);
                                    } else {
                                        socket = new Socket();
                                    }
                                    socket.setReuseAddress(true);
                                    socket.bind(new InetSocketAddress(addr, localPort));
                                    socket.connect(new InetSocketAddress(remoteAddr, remotePort));
                                } else {
                                    // With a proxy configured, Proxy.NO_PROXY gives a direct
                                    // socket, which is bound and connected in separate steps.
                                    if (usesProxy()) {
                                        socket = new Socket(Proxy.NO_PROXY);
                                        socket.bind(new InetSocketAddress(addr, localPort));
                                        socket.connect(new InetSocketAddress(remoteAddr, remotePort));
                                    } else {
                                        socket = new Socket(remoteAddr, remotePort, addr, localPort);
                                    }
                                }
                            } else if (localPortRange) {
                                boolean saved = false;
                                // Scans local ports from 512 + (current millis mod 300), a start
                                // between 512 and 811, up to 999. For example, a remainder of 100
                                // tries 612, 613 and so on up to 999. ConnectException, caught
                                // before its superclass SocketException, means the connection was
                                // refused and aborts at once with 10061. Any other
                                // SocketException, such as a port in use, moves on to the next
                                // port.
                                int minPort = 512 + (int)(System.currentTimeMillis() % 300);
                                for (int n = minPort; n < 1000 && !saved; n++) {
                                    try {
                                        if (sm != null) {
                                            sm.checkConnect(host, n);
                                        }
                                        if (usesProxy()) {
                                            socket = new Socket(Proxy.NO_PROXY);
                                            socket.bind(new InetSocketAddress(addr, n));
                                            socket.connect(new InetSocketAddress(remoteAddr, remotePort));
                                        } else {
                                            socket = new Socket(remoteAddr, remotePort, addr, n);
                                        }
                                        saved = true;
                                    } catch (ConnectException ex) {
                                        throw new ProtocolException(ex, 10061, "System error: No connection could be made because the target machine actively refused it.");
                                    } catch (SocketException ignore) {
                                        // try next port
                                        owner.onTimeout(0);
                                    }
                                }
                                // No free port: the connection is closed and 5001 is reported
                                // through onError.
                                if (!saved) {
                                    closeConnection();
                                    ProtocolException ex = new ProtocolException(5001, "All addresses are in use at this moment.");
                                    onError(ex);
                                    return;
                                }
                            } else {
                                // With no local port configured, port 0 lets the system pick an
                                // ephemeral one.
                                if (usesProxy()) {
                                    socket = new Socket(Proxy.NO_PROXY);
                                    socket.bind(new InetSocketAddress(addr, 0));
                                    socket.connect(new InetSocketAddress(remoteAddr, remotePort));
                                } else {
                                    socket = new Socket(remoteAddr, remotePort, addr, 0);
                                }
                            }
                        } else {
                            if (usesProxy()) {
                                socket = new Socket(Proxy.NO_PROXY);
                                socket.connect(new InetSocketAddress(remoteAddr, remotePort));
                            } else {
                                socket = new Socket(remoteAddr, remotePort);
                            }
                        }
                    }
                    // A disconnect that happened while dialling makes the new socket be closed
                    // here instead of used.
                    synchronized (syncObject) {
                        if (state != st_connected) {
                            try {
                                owner.closeSocketPair(false, socket);
                            } catch (IOException ignore) {
                            }
                            connectDone = true;
                            return;
                        }
                    }
                    // Records the family that worked, so later connects through this
                    // SocketConnector reuse it instead of probing again.
                    if (ipVersion == 3) {
                        owner.log(3, "HappyEyeballs: Connected to remote host with " + (isIPv6 ? "IPv6" : "IPv4") + " successfully", "Info");
                        ipFallback.setConnected(true);
                        ipFallback.setSecure(isIPv6);
                    }
                }
                if (isAttached) {
                    // Pre-attached sockets get SO_LINGER off before configureSocket applies the
                    // configured values.
                    socket.setSoLinger(false, 0);
                }
                configureSocket(socket, false);
                // acquiring input stream
                synchronized (syncObject) {
                    // The input stream and writer are attached only if no disconnect intervened;
                    // onConnected then runs with the lock held. If the state changed, a socket
                    // dialled here is closed; an attached one is not closed here.
                    if (state == st_connected) {
                        input = socket.getInputStream();
                        attachWriter(socket);
                    }
                    if (state == st_connected){
                        onConnected();
                    } else if (!isAttached) {
                        try {
                            owner.closeSocketPair(false, socket);
                        } catch (IOException ignore) {
                        }
                    }
                    connectDone = true;
                }
            } catch (Exception ex) {
                // On any failure, a socket dialled here is closed and the SocketConnector is
                // reset, so the next attempt probes again. If no disconnect intervened, the error
                // goes to onError and the reader parks.
                if (!isAttached && socket != null) {
                    try {
                        owner.closeSocketPair(false, socket);
                    } catch (IOException ignore) {
                    }
                }
                if ((!isAttached) && (ipVersion == 3)) {
                    owner.log(3, "Failed to connect to the remote host", "Info");
                    ipFallback.reset();
                }
                synchronized (syncObject) {
                    if (state == st_connected) {
                        onError(new ProtocolException(ex));
                        state = st_waiting;
                    }
                    connectDone = true;
                }
            }
            // The reader keeps no socket reference between connections; the connection and writer
            // hold their own.
            socket = null;
        }

        private boolean checkUnread() {
            // Called at end of stream. It returns true when undelivered bytes remain, which makes
            // the next pass rewind and parse them before disconnecting.
            hasUnread = advanceIndex(filled, -consumed) != 0;
            return hasUnread;
        }

        private void updateUnread() {
            // Rewinds parsing to the first undelivered byte and forces a new parse.
            scanPos = consumed;
            dirty = true;
            ready = true;
            hasUnread = false;
        }

        private int wrapIndex(int from, int delta, int require) {
            // Example: buffer length 10, filled 5, from 3, delta 1, require 2. pos is 4, but only
            // advanceIndex(5, -4) = 1 byte is available from there, so the result is -1. With
            // require 0 the position is always returned.
            int pos = advanceIndex(from, delta);
            if ((advanceIndex(filled, -pos)) >= require) return pos;
            return -1;
        }

        private void copyOut(byte[] dest, int len) {
            // Copies len bytes starting at consumed, in two parts when they wrap. Example: length
            // 10, consumed 8, len 5 copies bytes 8..9 and then 0..2.
            if (filled > consumed) {
                System.arraycopy(buffer, consumed, dest, 0, len);
            } else {
                if (consumed + len <= buffer.length) {
                    System.arraycopy(buffer, consumed, dest, 0, len);
                } else {
                    System.arraycopy(buffer, consumed, dest, 0, buffer.length - consumed);
                    int extra = len - (buffer.length - consumed);
                    System.arraycopy(buffer, 0, dest, buffer.length - consumed, extra);
                }
            }
        }

        private int advanceIndex(int value, int delta) {
            // Moves an index by delta with a single wrap, so the absolute value of delta must be
            // below the buffer length. Example with length 10: advanceIndex(8, 5) = 3 and
            // advanceIndex(2, -5) = 7. advanceIndex(filled, -consumed) is the unread count.
            int newValue = value + delta;
            if (newValue < 0)
                newValue += buffer.length;
            else if (newValue >= buffer.length)
                newValue -= buffer.length;
            return newValue;
        }

        private byte[] readUntilTerminator(byte[] terminator, boolean[] completed) {
            // Scans from scanPos one step per pass while enough bytes for a whole terminator
            // remain. Example: terminator \r\n, consumed 0 and "ab\r\n" buffered. Positions 0 and
            // 1 fail and 2 matches, so checkIdx becomes 4 and len = 4 - 2 = 2. "ab" is returned,
            // scanPos moves past the terminator, and completed[0] is set. Reaching the limit first
            // returns limit bytes with completed false; running out of data returns null, with
            // scanPos kept for the next call.
            int idx = scanPos;
            int offset = 0;
            int required = terminator.length;
            byte[] result = null;
            int limit = readBlockSize;
            if (readLimit > 0) {
                limit = Math.min(readLimit, limit);
            }
            int newIdx;
            while ((newIdx = wrapIndex(scanPos, offset, required)) != -1) {
                scanPos = newIdx;
                if (limit > 0) {
                    if (advanceIndex(scanPos, -consumed) == limit) {
                        if (userBuffer != null) {
                            result = userBuffer;
                            owner.reducedBufferSize = limit;
                        } else {
                            result = new byte[limit];
                        }
                        copyOut(result, limit);
                        break;
                    }
                }
                int checkIdx = scanPos;
                int k = 0;
                while (k < required && buffer[checkIdx] == terminator[k]) {
                    k++;
                    checkIdx = advanceIndex(checkIdx, 1);
                }
                if (k != required) {
                    offset = 1;
                    continue;
                }
                int len = advanceIndex(checkIdx, -consumed) - required;
                if (userBuffer != null) {
                    result = userBuffer;
                    owner.reducedBufferSize = len;
                } else {
                    result = new byte[len];
                }
                copyOut(result, len);
                scanPos = checkIdx;
                completed[0] = true;
                break;
            }
            return result;
        }

        private byte[] readLine() {
            // Cuts at the first CR or LF and delivers the bytes before it. Example: "hi\r\n" from
            // consumed 0. CR is at 2, scanPos becomes 3, and n = 3 - 1 = 2, so the line is "hi"
            // and lastByte is CR. After delivery consumed is 3, and skipLineFeed then steps over
            // the LF. Returns null when no line end is buffered.
            int offset = 0;
            byte[] line = null;
            int pos;
            while ((pos = wrapIndex(scanPos, offset, 1)) != -1) {
                scanPos = pos;
                byte ch = buffer[scanPos];
                if (ch == '\r' || ch == '\n') {
                    scanPos = advanceIndex(scanPos, 1);
                    int n = advanceIndex(scanPos, -consumed) - 1;
                    if (userBuffer != null) {
                        line = userBuffer;
                        owner.reducedBufferSize = n;
                    } else {
                        line = new byte[n];
                    }
                    copyOut(line, n);
                    lastByte = ch;
                    break;
                }
                offset = 1;
            }
            return line;
        }

        private byte[] readBlock() {
            // Returns exactly readBlockSize bytes, or readLimit if it is set and smaller, once
            // that many are buffered. Short of that, with no terminator everything buffered is
            // returned; with a terminator, null is returned to wait for it.
            int length = getReadBlockSize();
            if (readLimit != 0) {
                length = Math.min(readLimit, length);
            }
            if (advanceIndex(filled, -consumed) >= length) {
                byte[] block;
                if (userBuffer != null) {
                    block = userBuffer;
                    owner.reducedBufferSize = length;
                } else {
                    block = new byte[length];
                }
                copyOut(block, length);
                scanPos = advanceIndex(consumed, length);
                return block;
            }
            if (terminator.length == 0) {
                int available = advanceIndex(filled, -consumed);
                byte[] savedLine;
                if (userBuffer != null) {
                    savedLine = userBuffer;
                    owner.reducedBufferSize = available;
                } else {
                    savedLine = new byte[available];
                }
                copyOut(savedLine, available);
                scanPos = filled;
                return savedLine;
            }
            return null;
        }

        private boolean fillBuffer() throws IOException {
            // Reads socket bytes into the free part of the ring. Example: length 10, consumed 4,
            // filled 6. The first read may take slots 6..9 and wrap filled to 0. The second may
            // take up to consumed - filled - 1 = 3 slots, capped at 2048, leaving one slot empty.
            // A read timeout returns true (no data, keep looping); end of stream in the first read
            // returns false.
            if (handler != null) {
                return readStream();
            }

            if (filled >= consumed) {
                int space = buffer.length - filled;
                if (consumed == 0) space--;

                int len = 0;
                try {
                    // read as much as possible
                    len = input.read(buffer, filled, space);
                    owner.fireRawRange(1, buffer, filled, len);
                } catch (InterruptedIOException ex) {
                    return true;
                }
                if (len == -1) return false;
                filled = advanceIndex(filled, len);
                dirty = true;
            }
            if (filled < consumed) {
                int space = consumed - filled - 1;
                int len = 0;
                int maxChunk = 2048;
                try {
                    if (space > maxChunk) {
                        space = maxChunk;
                    }
                    len = input.read(buffer, filled, space);
                    owner.fireRawRange(1, buffer, filled, len);
                } catch (InterruptedIOException ex) {
                    return true;
                }
                if (len == -1) return true;
                filled = advanceIndex(filled, len);
                dirty = true;
            }
            return true;
        }

        private boolean readStream() throws IOException {
            // With a handler installed, raw socket bytes go to handler.feedInput, and the ring is
            // filled only through read(), which calls bufferInput. Returns false at end of stream.
            if (scratch == null) {
                scratch = new byte[16384];
            }
            try {
                int len = input.read(scratch, 0, scratch.length);
                if (len == -1) {
                    return false;
                }
                synchronized (syncObject) {
                    handler.feedInput(scratch, 0, len);
                }
            } catch (InterruptedIOException ex) {
                // No new bytes: the handler still retries plaintext the ring could not take.
                synchronized (syncObject) {
                    handler.feedInput(scratch, 0, 0);
                }
                return true;
            }
            return true;
        }

        private void processLoop() {
            // Main receive loop. Each pass first rewinds if settings changed or unread bytes
            // remain at end of stream. If new data is buffered, it tries in order a pending LF
            // skip, a line (in lineMode), a terminator record and then a block, delivering one
            // piece per pass. It then reads more unless paused. On end of stream or error, it
            // delivers what remains and then disconnects without waiting.
            boolean flag = true;
            ProtocolException lastError = null;
            while (true) {
                byte[] line;
                synchronized (syncObject) {
                    if (state != st_connected) break;
                    if (!ready || hasUnread) updateUnread();
                }
                // Parsing needs new data (dirty) and an unparsed byte; when nothing can be cut,
                // dirty is cleared so the loop goes back to reading.
                if (dirty && scanPos != filled) {
                    if (lastByte != -1) {
                        skipLineFeed();
                        continue;
                    }
                    if (lineMode) {
                        line = readLine();
                        if (line != null) {
                            deliver(line, true);
                            continue;
                        }
                    }
                    byte[] term = terminator;
                    if (term.length != 0) {
                        boolean[] completed = new boolean[]{false};
                        line = readUntilTerminator(term, completed);
                        if (line != null) {
                            deliver(line, completed[0]);
                            continue;
                        }
                    }
                    line = readBlock();
                    if (line != null) {
                        deliver(line, false);
                        continue;
                    }
                    dirty = false;
                }
                synchronized (syncObject) {
                    // Paused during the TLS handshake: no socket reads, only a 100 ms wait per
                    // pass, so state and setting changes are still noticed.
                    if (paused) {
                        try {
                            syncObject.wait(100);
                        } catch (InterruptedException ex) {
                            if (detectThreadInterrupt.get())
                                threadInterruptedFlag.set(true);
                        }
                        continue;
                    }
                    busy = true;
                }
                // After end of stream or an error, flag stays false and the socket is not read
                // again. If the owner defers the remote close, retryPending is set and flag stays
                // true.
                if (flag && !retryPending) {
                    try {
                        flag = fillBuffer();
                        if (!flag && owner.deferRemoteClose()) {
                            retryPending = true;
                            flag = true;
                        }
                    } catch (Exception ex) {
                        flag = false;
                        lastError = new ProtocolException(ex);
                    }
                }
                synchronized (syncObject) {
                    // Tells a setIdle caller that the read has returned.
                    if (!waiting) {
                        waiting = true;
                        HashtableUtil.notifyLock(syncObject);
                    }
                    busy = false;
                }
                if (retryPending) {
                    synchronized (syncObject) {
                        // While connected and not yet handled, handleRemoteClose is called. When
                        // the connection is disconnecting, flag is cleared so the end-of-stream
                        // path below runs. When it is disconnected, the retry is dropped.
                        if (BaseConnection.this.state == st_connected && !owner.isRemoteCloseHandled()) {
                            owner.handleRemoteClose();
                            continue;
                        }
                        if (BaseConnection.this.state == st_disconnecting) {
                            flag = false;
                            retryPending = false;
                        } else if (BaseConnection.this.state == st_disconnected) {
                            retryPending = false;
                        }
                    }
                }
                // End of stream or error. Pending rewinds and remaining bytes are processed first.
                // The error is then reported, and while still connected it is stored on the owner
                // when owner.proxyBypassFlag is set and the message is not one of the two
                // tolerated close messages. disconnect(false, false) then closes without waiting.
                if (!flag) {
                    synchronized (syncObject) {
                        if (!ready) {
                            continue;
                        }
                        if (checkUnread()) {
                            continue;
                        }
                    }
                    if (lastError != null) {
                        reportIfConnected(lastError);
                    }
                    synchronized (syncObject) {
                        if (state == st_connected) {
                            try {
                                if (BaseConnection.this.state == st_connected &&
                                        lastError != null &&
                                        owner.proxyBypassFlag &&
                                        !(owner.getAllowNoCloseNotify() && lastError.getMessage().contains("No close_notify alert received before connection closed")) &&
                                        !lastError.getMessage().contains("Connection reset"))
                                {
                                    owner.setException((Exception) lastError);
                                }
                                disconnect(false, false);
                            } catch (ProtocolException ignore) {
                            }
                        }
                    }
                }
            }
        }

        private void waitForState() {
            // Waits up to waitMillis for attachSocket. st_connecting resets the ring through
            // resetState. A timeout marks the reader destroyed, which ends run, so openConnection
            // later starts a new thread.
            synchronized (syncObject) {
                long started = System.currentTimeMillis();
                while (true) {
                    long remaining = (started + waitMillis) - System.currentTimeMillis();
                    if (state == st_connecting) {
                        resetState();
                        break;
                    } else if (remaining <= 0) {
                        state = st_destroyed;
                        break;
                    }
                    state = st_waiting;
                    try {
                        syncObject.wait(remaining);
                    } catch (InterruptedException ex) {
                        if (detectThreadInterrupt.get()) {
                            threadInterruptedFlag.set(true);
                        }
                    }
                }
            }
        }

        public void run() {
            // Each cycle runs connectSocket (which returns at once unless resetState ran), then
            // processLoop (which returns at once unless connected), then waitForState.
            thread.setName(owner.getClass() + " reader");

            while (state != st_destroyed) {
                connectSocket();
                processLoop();
                waitForState();
            }
        }

        public int bufferInput(byte[] src, int offset, int length) {
            // Copies bytes handed in by the handler into the ring and returns how many fit; the
            // caller keeps the rest. Example: length 10, consumed 4, filled 8, 10 bytes offered.
            // Two bytes go to slots 8..9 and filled wraps to 0, then min(4 - 0 - 1, 8) = 3 go to
            // slots 0..2. Five bytes are accepted and one slot stays empty.
            int len;
            int total = length;

            if (filled >= consumed) {
                // space until buffer end
                int space = buffer.length - filled;
                if (consumed == 0) {
                    space--;
                }
                if (space == 0) return 0;
                len = Math.min(space, length);
                System.arraycopy(src, offset, buffer, filled, len);
                owner.fireRawRange(1, buffer, filled, len);
                filled = advanceIndex(filled, len);
                length -= len;
                offset += len;
                dirty = true;
            }
            if (filled < consumed) {
                // space until current position - 1
                int space = Math.min(consumed - filled - 1, length);
                System.arraycopy(src, offset, buffer, filled, space);
                owner.fireRawRange(1, buffer, filled, space);
                filled = advanceIndex(filled, space);
                length -= space;
                offset += space;
                dirty = true;
            }
            return total - length;
        }

        private void deliver(byte[] line, boolean complete) {
            // Hands one cut piece to onData under the lock. If the settings changed (ready
            // cleared) or the reader left st_connected, the cut is discarded by rewinding scanPos
            // to consumed, so the bytes are parsed again. While reading is disabled it waits for
            // setReadEnabled. consumed advances to scanPos, freeing the bytes, only after onData
            // returns.
            synchronized (syncObject) {
                while (true) {
                    if (state != st_connected || !ready) {
                        scanPos = consumed;
                        lastByte = -1;
                        return;
                    }
                    if (readEnabled) {
                        // With a reused userBuffer, the valid length is owner.reducedBufferSize
                        // rather than the array length.
                        owner.onTimeout(line == userBuffer ? owner.reducedBufferSize : line.length);
                        onData(line, complete);
                        consumed = scanPos;
                        HashtableUtil.notifyLock(syncObject);
                        return;
                    }
                    try {
                        syncObject.wait();
                    } catch (InterruptedException ex) {
                        if (detectThreadInterrupt.get()) {
                            threadInterruptedFlag.set(true);
                        }
                    }
                }
            }
        }

        private void reportIfConnected(ProtocolException ex) {
            // Errors are reported only while this reader is still connected.
            synchronized (syncObject) {
                if (state != st_connected) return;
                reportError(ex);
            }
        }

        /**
         * Skips the line feed that follows a carriage return ending a line.
         */
        private void skipLineFeed() {
            // If the next byte is not LF, only lastByte is cleared and that byte is parsed
            // normally.
            if (lastByte == '\r' && buffer[scanPos] == '\n') {
                scanPos = wrapIndex(scanPos, 1, 0);
                consumed = scanPos;
            }
            lastByte = -1;
        }
    }

    @Override
    public int read(byte[] chunk, int offset, int length) {
        // Bytes handed in here are stored in the reader's ring, and the return value is how many
        // fit.
        return reader.bufferInput(chunk, offset, length);
    }

    @Override
    public void write(byte[] data, int offset, int length, int chunkLen, int logFlag) {
        // During writeOrQueue (delivering), bytes are queued in pendingBuffer and flushed without
        // waiting, so a full staging buffer does not block inside the handler. Otherwise older
        // queued bytes are flushed and the new ones written, both blocking. writtenCount ends as
        // chunkLen, which is the count later seen by getPendingCount and writeBytes(byte[]).
        if (delivering) {
            if (pendingBuffer == null) pendingBuffer = new ByteBuilder();
            pendingBuffer.append(data, offset, length);
            writtenCount = chunkLen;
            flushPending(false);
        } else {
            flushPending(true);
            writeDirect(data, offset, length, logFlag);
            writtenCount = chunkLen;
        }
        writtenCount = chunkLen;
    }

    @Override
    public void writeBytes(byte[] bytes) {
        // Reports the bytes through onRawEvent, using writtenCount as the count.
        onRawEvent(writtenCount, bytes);
    }

    @Override
    public void setFailure(ProtocolException ex) {
    }

    @Override
    public void flush() {
        // Stops the HandshakeReader, whose run then calls finishHandshake.
        if (handshakeReader != null) handshakeReader.stop();
    }

    @Override
    public void setBlocking(boolean isClosing) {
        // Drops the handler after keeping its property snapshot, writes out queued bytes with
        // blocking, discards the queue and wakes all waiters. With isClosing the state becomes
        // st_disconnecting, so a later onDisconnected fires onDisconnect.
        synchronized (syncObject) {
            if (isClosing) {
                state = st_disconnecting;
            }
            if (handler != null) {
                properties = handler.snapshotProperties();
                handler = null;
            }
            flushPending(true);
            pendingBuffer = null;
            syncObject.notifyAll();
        }
    }

    @Override
    public void reset() {
        // Pauses through the owner's waitRemaining.
        owner.waitRemaining();
    }

    public SslContextConfig getHandler() {
        return handler;
    }

    public void finishHandshake() {
        // Runs when the HandshakeReader stops. If it stopped with no handler or with the handshake
        // incomplete, the handshake is aborted and the socket closed. Clearing handshakeReader
        // first lets awaitReader(false) resume the main reader in every case.
        if (handshakeReader != null) {
            boolean fired = handshakeReader.isStopped() && (handler == null || !handler.isHandshakeComplete());
            handshakeReader = null;
            if (fired) {
                synchronized(syncObject) {
                    owner.abortHandshake();
                    try {
                        owner.closeSocketPair(false, socket);
                    } catch (IOException ex) {
                    }
                }
            }
            awaitReader(false);
        }
    }

    /**
     * Reads from the socket while the SSL/TLS handshake completes.
     */
    class HandshakeReader implements Runnable {

        /**
         * stopped ends the poll loop; stop() sets it, as does a read failure on a closed socket.
         * The owner field here is the BaseConnection and shadows the outer owner client.
         */
        private boolean stopped = false;
        private volatile Socket socket;
        private volatile InputStream input;
        private byte[] buffer = new byte[16384];
        public BaseConnection owner = null;
        private Thread thread;

        /**
         * Initializes the HandshakeReaderThread object.
         */
        public HandshakeReader(boolean useDaemonThreads, Socket socket, BaseConnection owner) {
            thread = newThread(this);
            thread.setDaemon(useDaemonThreads);
            this.socket = socket;
            this.owner = owner;

            try {
                // An IOException here leaves input null.
                this.input = socket.getInputStream();
            } catch (IOException ex) {
            }
        }

        /**
         * Starts the thread.
         */
        public void start() {
            thread.start();
        }

        public boolean isStopped() {
            return stopped;
        }

        public void stop() {
            stopped = true;
        }

        public void run() {
            Thread.currentThread().setName(BaseConnection.this.owner.getClass() + " SSL Handshake");

            // Polls roughly every waitMillis: it waits, then reads only when available() reports
            // bytes, so the read does not wait for data.
            while (!stopped) {
                waitDelay();
                readAvailable();
            }

            // Once stopped, hands over to finishHandshake.
            if (owner != null) owner.finishHandshake();
        }

        private void waitDelay() {
            synchronized (syncObject) {
                long time = System.currentTimeMillis();
                if (!stopped) {
                    long delay = time + waitMillis - System.currentTimeMillis();
                    try {
                        if (delay > 0) syncObject.wait(delay);
                    } catch (InterruptedException ex) {
                        if (detectThreadInterrupt.get())
                            threadInterruptedFlag.set(true);
                    }
                }
            }
        }

        private void readAvailable() {
            // Runs under syncObject, so this feedInput never overlaps the main reader's feedInput
            // in readStream. An IOException on a closed socket stops polling; other failures are
            // ignored and polling continues.
            synchronized (syncObject) {
                if (!stopped) {
                    try {
                        if (input.available() != 0) {
                            int count = input.read(buffer, 0, buffer.length);
                            if (count > 0) handler.feedInput(buffer, 0, count);
                        }
                    } catch (java.io.IOException ex) {
                        if (socket.isClosed()) stopped = true;
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }
}
