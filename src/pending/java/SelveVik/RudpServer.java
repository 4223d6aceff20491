package SelveVik;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Accepts datagram peers into a fixed table of up to 100 half-open slots; a peer moves into the
 * connections table once its handshake reports success.
 */
public class RudpServer extends RudpConnection implements PartListener
{
    private Hashtable connections;
    private RudpServerConnection[] connectionSlots;
    private int backlog;
    private boolean active;
    private Vector pendingRemovals;
    private RudpServerConnection currentConnection;
    private boolean shutdownPending;
    private int maxSegmentSize;
    private int connectionTimeout;
    private PartListener listener;

    public RudpServer(Object owner, Object arg)
    {
        super(owner, arg);
        connections = new Hashtable();
        // The slot array length is the cap on simultaneous half-open handshakes; a new SYN with
        // all slots full is refused.
        connectionSlots = new RudpServerConnection[100];
        backlog = 0;
        active = false;
        pendingRemovals = new Vector();
        currentConnection = null;
        shutdownPending = false;
        maxSegmentSize = 2048;
        connectionTimeout = 0;
        listener = null;
        // Events reach the owner only when it implements PartListener; otherwise every callback
        // below is dropped.
        if (owner instanceof PartListener)
            listener = (PartListener)owner;
        name = "RUDPServer_" + hashCode();
        setThreaded(false);
    }

    public void start2()
    {
        setActive(true);
    }

    public void setActive(boolean activate)
    {
        // Repeating the current state does nothing, so a second start or stop never builds a
        // second timer.
        if (isActive() != activate)
        {
            active = activate;
            if (activate)
            {
                prepareStart();
                // With a host set, a NotifyingTask drives the connection; with no host the server
                // just marks itself running.
                if (!StringUtil2.isEmpty(host))
                {
                    timer = new NotifyingTask(this, null, syncObject);
                    timer.setTimeout(getTimeout());
                    
                    if (getMaxSegment() > 0)
                        timer.setMaxSegment(getMaxSegment());
                    timer.setPacketSize(getPacketSize());
                    timer.setRetryCount(getRetryCount());
                    timer.setRetryInterval(getRetryInterval());
                    timer.setAckDelay(getAckDelay());
                    // This overrides the timeout set from getTimeout() a few lines up, so the
                    // timer always runs with 60.
                    timer.setTimeout(60);                    
                    timer.setDaemon(true);
                    timer.start();
                    timerActive = true;
                }
                else
                if (!isRunning())
                    setRunning(true);
            }
            else
            {
                if (timerActive && timer != null)
                {
                    timer.setRetries(0);
                    timer.setRunning(false);
                }
                // Deactivating keeps the server running while sessions remain; closeSession stops
                // it once the last one goes.
                if (getConnectionCount() == 0)
                    setRunning(false);
            }
        }
    }

    @Override
    public void onPacket(byte[] packet, String from, int port)
    {
        if (!UtpPacket.isValid(packet))
            return;
        
        // The key is the hash of "host:port" as a decimal string, so two different endpoints with
        // equal hashes share one entry.
        String id = "" + (from + ":" + port).hashCode();
        
        synchronized (syncObject)
        {
            // Known peers get every packet; unknown peers are taken only while the server is
            // active.
            if (!connections.containsKey(id))
            {
                if (!isActive())
                    return;
                if (UtpPacket.isSynPacket(packet))
                {
                    // A repeated SYN from a peer still in handshake goes to its existing slot
                    // instead of taking another one.
                    RudpServerConnection conn = findConnection(id);
                    if (conn != null)
                    {
                        conn.feed(packet);
                        conn.release();
                        return;
                    }
                    
                    conn = allocateConnection(id);
                    if (conn != null)
                    {
                        // currentConnection is set only during onFlags, so per-connection config
                        // reads made inside the callback reach this connection.
                        currentConnection = conn;
                        boolean[] flags = {true};
                        onFlags(from, port, flags);
                        currentConnection = null;
                        // A listener that clears flags[0] refuses the peer: its slot is freed and
                        // the packet goes down the plain datagram path.
                        if (!flags[0])
                        {
                            removeConnection(id);
                            deliverData(parsePacket(packet).getEncodedBytes(), from, port);
                            return;
                        }
                        
                        conn.setSequencedDelivery(isSequencedDelivery());
                        conn.setMaxIncomingSegmentSize(getMaxIncomingSegmentSize());
                        conn.setMaxIncomingOutstandingCount(getMaxIncomingOutstandingCount());

                        configureConnection(conn, from, port);
                        conn.open();
                        conn.feed(packet);
                    }
                    else
                    {
                        // With no free slot, the SYN is still passed on as raw data rather than
                        // dropped.
                        deliverData(parsePacket(packet).getEncodedBytes(), from, port);
                    }
                }
                else
                {
                    RudpServerConnection conn = findConnection(id);
                    if (conn != null)
                    {
                        conn.feed(packet);
                        conn.release();
                    }
                }
            }
            else
            {
                // getConnection throws if the key went away, so a session must leave the
                // connections table under syncObject.
                getConnection(id).feed(packet);
            }
        }
    }

    @Override
    protected String getConfigValue(Attribute4 entry) throws ProviderException
    {
        // An index text names a connection id, and the request goes to that session, with "=value"
        // added unless the entry is bare.
        if (entry.getIndexText() != null && entry.getIndexText().length() > 0)
        {
            RudpServerConnection conn = getConnection(entry.getIndexText());
            if (conn != null)
                return conn.getConfigValueByName(entry.getName() + (entry.isBare() ? "" : "=" + entry.getValue()));
        }
        else
        if (entry.matchesName("SequencedDelivery") || entry.matchesName("MaxIncomingSegmentSize") || entry.matchesName("MaxIncomingOutstandingCount"))
        {
            // These names are served only inside onFlags, while currentConnection is set; anywhere
            // else they return "".
            if (currentConnection != null)
                return currentConnection.getConfigValue(entry);
        }
        else
        if (entry.matchesName("DefaultSequencedDelivery"))
        {
            if (entry.isBare())
                return "" + isSequencedDelivery();
            else
                setSequencedDelivery(entry.getBoolean());
        }
        else
        if (entry.matchesName("DefaultMaxIncomingSegmentSize"))
        {
            if (entry.isBare())
                return "" + getMaxIncomingSegmentSize();
            else
                setMaxIncomingSegmentSize(entry.getInt());
        }
        else
        if (entry.matchesName("DefaultMaxIncomingOutstandingCount"))
        {
            if (entry.isBare())
                return "" + getMaxIncomingOutstandingCount();
            else
                setMaxIncomingOutstandingCount(entry.getInt());
        }
        else
        if (entry.matchesName("DefaultConnectionTimeout"))
        {
            if (entry.isBare())
                return "" + getConnectionTimeout();
            else
                setConnectionTimeout(entry.getInt());
        }
        else
            return super.getConfigValue(entry);
        
        // Setter branches and lookups that found nothing all fall through to an empty string.
        return "";
    }

    @Override
    void onStop(int delay) throws ProviderException
    {
        try
        {
            // The finally block releases every session even when the base stop throws.
            super.onStop(delay);
        }
        finally
        {
            if (!isTerminated())
            {
                ValueSource2 elements = HashtableUtil.elements(connections);
                while (elements.isEmpty())
                {
                    Object connKey = elements.getValue();
                    RudpServerConnection conn = null;
                    try
                    {
                        conn = (RudpServerConnection)HashtableUtil.get(connections, connKey);
                    }
                    catch (Exception ex)
                    {}
                    if (conn != null)
                        conn.release();
                }
                for (int i = 0; i < connectionSlots.length; i++)
                    if (connectionSlots[i] != null)
                        connectionSlots[i].release();
            }
        }
        
        if (pendingRemovals.size() > 0)
        {
            synchronized (syncObject)
            {
                // Walks backwards so removeElementAt does not shift indexes still to be visited.
                for (int i = pendingRemovals.size() - 1; i >= 0; i--)
                {
                    RudpServerConnection conn = null;
                    try
                    {
                        conn = (RudpServerConnection)HashtableUtil.get(connections, pendingRemovals.get(i));
                    }
                    catch (Exception ex)
                    {}
                    if (conn != null)
                    {
                        // An id stays queued until its session is finished; ids with no session
                        // are dropped at once.
                        if (conn.isFinished())
                            pendingRemovals.removeElementAt(i);
                    }
                    else
                        pendingRemovals.removeElementAt(i);
                }
            }
        }
        
        synchronized (connectionSlots)
        {
            for (int i = 0; i < connectionSlots.length; i++)
            {
                RudpServerConnection conn = connectionSlots[i];
                // A half-open slot whose handshake failed is disposed and its slot freed for new
                // peers.
                if (conn != null && conn.getException() != null)
                {
                    onPair(conn.getConnectionId(), "Remove half connection.");
                    conn.dispose();
                    connectionSlots[i] = null;
                }
            }
        }
        
        if (timerActive && timer != null)
            timer.cancel();
    }

    public Hashtable getConnections()
    {
        synchronized (connections)
        {
            return connections;
        }
    }

    public int getBacklog()
    {
        return backlog;
    }

    public boolean isActive()
    {
        return active;
    }

    public void disconnect(String id)
    {
        getConnection(id).requestStop();
    }

    public int getConnectionTimeout()
    {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int timeout)
    {
        connectionTimeout = timeout;
    }

    protected RudpServerConnection getConnection(String id) throws ProviderException
    {
        Object obj = HashtableUtil.get(connections, id);
        // An unknown id throws error 1008 rather than returning null.
        if (obj == null)
            throw new ProviderException(1008, "Invalid connectionID.");
        
        return (RudpServerConnection) obj;
    }

    private void configureConnection(RudpServerConnection conn, String from, int port)
    {
        conn.setSendBufferSize(getSendBufferSize());
        conn.setSlotIndex(port);
        conn.setRemoteAddress(from);
        conn.setLocalAddress(getLocalAddress());
        conn.setBacklog(getBacklog());
        conn.setReceiveBufferSize(getReceiveBufferSize());
        conn.setKeepAlive(getKeepAlive());
        conn.setRetransmitTimeout(getRetransmitTimeout());
        conn.setRetransmitCount(getRetransmitCount());
        conn.setWindowScale(getWindowScale());
        conn.setIdleTimeout(getIdleTimeout());
        conn.setLingerTime(getLingerTime());
        conn.setTerminated(isTerminated());
        conn.setPriority(getPriority());
        conn.setMaxRetries(getMaxRetries());
        conn.setFlags(flags);
        conn.setMaxOutstanding(getMaxOutstanding());
        conn.setIdleCount(getIdleCount());
        conn.setRttEstimate(getRttEstimate());
        conn.setSequenceNumber(getSequenceNumber());
        conn.setRecvWindow(getRecvWindow());
        conn.setSendWindow(getSendWindow());
        conn.setSendStep(getSendStep());
        conn.setRecvStep(getRecvStep());
        conn.setKeepAliveInterval(getKeepAliveInterval());
        conn.setQueueLimit(getQueueLimit());
        conn.setRtoMin(getRtoMin());
        conn.setMaxOutstanding(getMaxOutstanding());
        conn.setReady(false);
        conn.setInitialWindow(getInitialWindow());
        conn.setMaxWindow(getMaxWindow());
        conn.setOwner(this);
        conn.setConnectionLimit(getConnectionLimit());
        conn.setMaxSegmentSize(maxSegmentSize);
        conn.setConnectionTimeout(getConnectionTimeout());
        conn.setSlowStart(getSlowStart());
        conn.setSackEnabled(getSackEnabled());
    }

    private RudpServerConnection allocateConnection(String id)
    {
        synchronized (connectionSlots)
        {
            for (int i = 0; i < connectionSlots.length; i++)
            {
                if (connectionSlots[i] == null)
                {
                    connectionSlots[i] = createConnection(id);
                    onPair(id, "Created connection");
                    
                    return connectionSlots[i];
                }
            }
            onPair(id, "ConnectionBacklog limited. Refuse connecting.");
            return null;
        }
    }

    protected RudpServerConnection createConnection(String id)
    {
        return new RudpServerConnection(null, syncObject, this, id);
    }

    private void removeConnection(String id)
    {
        synchronized (connectionSlots)
        {
            for (int i = 0; i < connectionSlots.length; i++)
            {
                if (connectionSlots[i] != null && connectionSlots[i].getConnectionId().equals(id))
                {
                    onPair(id, "del connection.");
                    connectionSlots[i] = null;
                    break;
                }
            }
        }
    }

    private RudpServerConnection findConnection(String id)
    {
        synchronized (connectionSlots)
        {
            for (int i = 0; i < connectionSlots.length; i++)
                if (connectionSlots[i] != null && connectionSlots[i].getConnectionId().equals(id))
                    return connectionSlots[i];
            
            return null;
        }
    }

    private int getConnectionCount()
    {
        return connections.size();
    }

    public void scheduleRemoval(String id)
    {
        synchronized (syncObject)
        {
            pendingRemovals.add(id);
        }
    }

    public void deliverData(byte[] data, String from, int port)
    {
        setRemoteAddress(from);
        setRemotePort(port);
        processData(data);
    }

    public void connectionEstablished(String id, int state, String msg)
    {
        RudpServerConnection conn = null;
        synchronized (connectionSlots)
        {
            for (int i = 0; i < connectionSlots.length; i++)
            {
                if (connectionSlots[i] != null && connectionSlots[i].getConnectionId().equals(id))
                {
                    conn = connectionSlots[i];
                    // The slot is freed even if the handshake failed, so the peer's next SYN
                    // starts fresh.
                    connectionSlots[i] = null;
                    onPair(conn.getConnectionId(), "Connected connection, remove from queue.");
                    break;
                }
            }
        }
        if (conn != null)
        {
            if (state == 0)
            {
                synchronized (connections)
                {
                    HashtableUtil.put(connections, id, conn);
                }            
                final RudpServerConnection ready = conn;
                // Completion runs on its own thread so close and the attachment callback do not
                // run inside the caller's packet handling.
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        finishConnection(ready);
                    }
                }).start();
            }
        }
    }

    private void finishConnection(Object target)
    {
        RudpServerConnection ready = (RudpServerConnection)target;
        ready.close();
        
        notifyAttachment(ready.getConnectionId(), 0, "OK");
    }

    public void notifyAttachment(String id, int state, String msg)
    {
        onAttachment(id, state, msg);
    }

    public void notifyPair(String id, int state, String msg)
    {
        onPair(id, msg);
    }

    public void notifyData(String id, byte[] data)
    {
        onData(id, data);
    }

    public void notifyPair(String id, String msg)
    {
        onPair(id, msg);
    }

    public void closeSession(String id, int code, String msg)
    {
        if (connections.containsKey(id))
        {
            onPart(id, code, msg);
            synchronized (connections)
            {
                connections.remove(id);
            }
            // The server stops here only once it is inactive and the last session has left.
            if (!isActive() && getConnectionCount() == 0 && !shutdownPending)
                setRunning(false);
        }
    }

    public void reportFailure(String id, int error, String msg)
    {
        onField(id, error, msg);
    }

    public void reportClosed(String id)
    {
        onEnd(id);
    }

    @Override
    public void onAttachment(String id, int state, String msg)
    {
        if (listener != null)
            listener.onAttachment(id, state, msg);
    }

    @Override
    public void onFlags(String id, int state, boolean[] flag)
    {
        if (listener != null)
            listener.onFlags(id, state, flag);
    }

    @Override
    public void onData(String id, byte[] data)
    {
        if (listener != null)
            listener.onData(id, data);
    }

    @Override
    public void onPart(String id, int state, String msg)
    {
        if (listener != null)
            listener.onPart(id, state, msg);
    }

    @Override
    public void onField(String id, int state, String msg)
    {
        if (listener != null)
            listener.onField(id, state, msg);
    }

    @Override
    public void onEnd(String id)
    {
        if (listener != null)
            listener.onEnd(id);
    }

    @Override
    public void onPair(String id, String msg)
    {
        if (listener != null)
            listener.onPair(id, msg);
    }

    @Override
    public void onBlob(String id, byte[] data, String ext, String xpaths, String schemaId, boolean[] propFlag)
    {
        if (listener != null)
            listener.onBlob(id, data, ext, xpaths, schemaId, propFlag);
    }

    @Override
    public void onValue(String id, String orphanMsg)
    {
        if (listener != null)
            listener.onValue(id, orphanMsg);
    }

    @Override
    public void onTable(String id, String codes, String content, int[] state, String[] errorMsg, String[] exceptionCode, String[] reconnect)
    {
        if (listener != null)
            listener.onTable(id, codes, content, state, errorMsg, exceptionCode, reconnect);
    }
}
