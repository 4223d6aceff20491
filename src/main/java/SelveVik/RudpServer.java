/*
 * Accepts reliable-UDP peers on one shared socket, or on a TURN allocation, and routes each
 * datagram to a per-peer RudpServerConnection keyed by a hash of "host:port". New peers wait in a
 * fixed array of 100 half-open slots until connectionEstablished moves them into the connections
 * table. The listener's accept event can refuse a peer, whose packet is then handed on as plain
 * server data. Connections send through transmitTo and report back through the notify and report
 * methods, which forward to the owner when it is a PartListener. onTimeout releases sessions once
 * the socket closes, prunes the removal queue and disposes failed half-open slots.
 */
package SelveVik;

import java.util.Hashtable;
import java.util.Vector;

public class RudpServer extends RudpConnection
{
    /**
     * Established connections keyed by peer id. Only connectionEstablished adds entries, and only
     * closeSession removes them.
     */
    private Hashtable connections;
    /**
     * Half-open connections during the handshake. The 100 slots cap concurrent handshakes, and
     * when all are taken allocateConnection refuses new peers.
     */
    private RudpServerConnection[] connectionSlots;
    private int backlog;
    private boolean active;
    /**
     * Ids queued by scheduleRemoval. onTimeout drops an id once its connection is gone or no
     * longer connected.
     */
    private Vector pendingRemovals;
    /**
     * Set only while the accept event runs, so getConfigValue can reach the connection being
     * accepted.
     */
    private RudpServerConnection currentConnection;
    private boolean shutdownPending;
    private int maxSegmentSize;
    private int connectionTimeout;
    /**
     * Null unless the owner implements PartListener. The event methods at the end forward to it
     * only when it is set.
     */
    private PartListener listener;

    public RudpServer(Object owner, Object arg)
    {
        super(owner, arg);
        connections = new Hashtable();
        connectionSlots = new RudpServerConnection[100];
        backlog = 0;
        active = false;
        pendingRemovals = new Vector();
        currentConnection = null;
        shutdownPending = false;
        maxSegmentSize = 2048;
        connectionTimeout = 0;
        listener = null;
        if (owner instanceof PartListener)
            listener = (PartListener)owner;
        // The name includes this object's hashCode, so each server instance gets its own name.
        connectionName = "RUDPServer_" + hashCode();
        setUseWorkerThread(false);
    }

    public void start()
    {
        setActive(true);
    }

    public void setActive(boolean activate)
    {
        // Repeating the current state does nothing, so a second start or stop never builds a
        // second relay.
        if (isActive() != activate)
        {
            active = activate;
            if (activate)
            {
                // With TURN on, a NotifyingTask (the TURN allocation) receives for the server;
                // otherwise the server binds its own UDP socket.
                if (turnEnabled)
                {
                    turnClient = new NotifyingTask(this, null, syncObject);
                    turnClient.setStarted(true);
                    turnClient.reset();
                }
                else
                if (!super.isActive())
                    super.setActive(true);
            }
            else
            {
                if (turnClient != null)
                    turnClient.setStarted(false);
                // Stopping keeps the socket open while established connections remain;
                // closeSession closes it when the last one leaves a stopped server.
                if (getConnectionCount() == 0)
                    super.setActive(false);
            }
        }
    }

    /** Every datagram of the server's socket: packets go to the connection of their peer. */
    @Override
    public void dispatchData(byte[] packet, String from, int port)
    {
        if (!UtpPacket.isValid(packet))
            return;
        
        String id = "" + (from + ":" + port).hashCode();
        
        synchronized (syncObject)
        {
            // An unknown peer takes one of three paths. An inactive server drops it, a SYN opens
            // or reuses a half-open slot, and any other packet reaches only an existing half-open
            // slot.
            if (!connections.containsKey(id))
            {
                if (!isActive())
                    return;
                if (UtpPacket.isSynPacket(packet))
                {
                    // A repeated SYN from a peer that already has a slot goes to that slot instead
                    // of taking a second one.
                    RudpServerConnection conn = findConnection(id);
                    if (conn != null)
                    {
                        conn.receivePacket(packet);
                        return;
                    }
                    
                    conn = allocateConnection(id);
                    if (conn != null)
                    {
                        // The connection takes the server's default delivery, segment-size and
                        // window settings before the accept event, so the handler can read or
                        // change them through getConfigValue.
                        conn.setSequencedDelivery(isSequencedDelivery());
                        conn.setIncomingSegmentSize(getIncomingSegmentSize());
                        conn.setIncomingWindow(getIncomingWindow());
                        currentConnection = conn;
                        boolean[] flags = {true};
                        // flags[0] starts true, and a listener that clears it refuses the peer.
                        // The peer host and port are passed as the event's id and state arguments.
                        fireAcceptEvent(from, port, flags);
                        currentConnection = null;
                        if (!flags[0])
                        {
                            // A refused peer frees its slot, and its packet goes to the listener
                            // as ordinary server data.
                            removeConnection(id);
                            deliverData(packet, from, port);
                            return;
                        }
                        
                        // Configuration runs only after acceptance. listen comes before
                        // receivePacket so that the SYN reaches a listening connection.
                        configureConnection(conn, from, port);
                        conn.listen();
                        conn.receivePacket(packet);
                    }
                    else
                    {
                        // With every slot occupied, the SYN is handed on as plain data instead of
                        // opening a connection.
                        deliverData(packet, from, port);
                    }
                }
                else
                {
                    RudpServerConnection conn = findConnection(id);
                    if (conn != null)
                        conn.receivePacket(packet);
                }
            }
            else
            {
                // Established peers go straight to their connection. getConnection throws
                // ProviderException 1008 if the id is gone.
                getConnection(id).receivePacket(packet);
            }
        }
    }

    @Override
    protected String getConfigValue(PropertyAccessor entry) throws ProtocolException
    {
        // An entry with an index goes to the connection with that id. It is rebuilt without the
        // index: a bare name for a query, or "name=value" for a set.
        if (entry.getIndexText() != null && entry.getIndexText().length() > 0)
        {
            RudpServerConnection conn = getConnection(entry.getIndexText());
            if (conn != null)
                return conn.getConfigValue(new PropertyAccessor(entry.getName() + (entry.isBare() ? "" : "=" + entry.getValue())));
        }
        else
        if (entry.matchesName("SequencedDelivery") || entry.matchesName("MaxIncomingSegmentSize") || entry.matchesName("MaxIncomingOutstandingCount"))
        {
            // These per-connection names have effect only during the accept event, when
            // currentConnection is set. Otherwise they return "".
            if (currentConnection != null)
                return currentConnection.getConfigValue(entry);
        }
        else
        if (entry.matchesName("DefaultSequencedDelivery"))
        {
            // A bare entry queries and returns the current value as text. An entry with a value
            // sets it and returns "".
            if (entry.isBare())
                return "" + isSequencedDelivery();
            else
                setSequencedDelivery(entry.getBoolean());
        }
        else
        if (entry.matchesName("DefaultMaxIncomingSegmentSize"))
        {
            if (entry.isBare())
                return "" + getIncomingSegmentSize();
            else
                setIncomingSegmentSize(entry.getInt());
        }
        else
        if (entry.matchesName("DefaultMaxIncomingOutstandingCount"))
        {
            if (entry.isBare())
                return "" + getIncomingWindow();
            else
                setIncomingWindow(entry.getInt());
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
        
        // Reached after every set, and after a query that no connection answered.
        return "";
    }

    /**
     * Runs on the socket's traffic: once the server's socket is closed every session is released;
     * finished sessions leave the removal queue and failed half-open ones their slot.
     */
    @Override
    public void onTimeout(int delay)
    {
        try
        {
            // The finally block releases every session even when the base call throws.
            super.onTimeout(delay);
        }
        finally
        {
            // An inactive base socket means the server's transport is closed, so every session is
            // released.
            if (!super.isActive())
            {
                // Disposes each established connection first, then each occupied half-open slot. A
                // failed lookup skips that key.
                Enumerator elements = HashtableUtil.keys(connections);
                while (elements.fetchNextItem())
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
                        conn.dispose();
                }
                for (int i = 0; i < connectionSlots.length; i++)
                    if (connectionSlots[i] != null)
                        connectionSlots[i].dispose();
            }
        }
        
        // The queue is emptied under syncObject, the same lock scheduleRemoval uses to add to it.
        if (pendingRemovals.size() > 0)
        {
            synchronized (syncObject)
            {
                // Walks backwards so removeElementAt never shifts an index still to be visited.
                // Removing index 2 of 4 leaves indices 0 and 1 where they were. Ids whose
                // connection is still connected stay queued.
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
                        if (!conn.isConnected())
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
                if (conn != null && conn.getException() != null)
                {
                    // The slot is freed first: dispose sends through the server, whose traffic
                    // runs this method again.
                    connectionSlots[i] = null;
                    // A connection that holds an exception is a failed handshake. The listener
                    // gets a pair message before the connection is disposed.
                    onPair(conn.getConnectionId(), "Remove half connection.");
                    conn.dispose();
                }
            }
        }

    }

    public Hashtable getConnections()
    {
        // Returns the live table itself, not a copy.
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
        // Searches only established connections, so a half-open or unknown id throws
        // ProviderException 1008.
        getConnection(id).requestDisconnect();
    }

    public int getConnectionTimeout()
    {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int timeout)
    {
        connectionTimeout = timeout;
    }

    /**
     * Looks only in the established table. Ids still in half-open slots raise error 1008, "Invalid
     * connectionID.".
     */
    protected RudpServerConnection getConnection(String id) throws ProviderException
    {
        Object obj = HashtableUtil.get(connections, id);
        if (obj == null)
            throw new ProviderException(1008, "Invalid connectionID.");
        
        return (RudpServerConnection) obj;
    }

    /**
     * A new connection takes its peer and the server's own settings. The other transport settings
     * the server calls once named (window scale, RTT estimate, steps, ...) exist on no connection
     * class; the connection uses its defaults for them.
     */
    private void configureConnection(RudpServerConnection conn, String from, int port)
    {
        conn.setRemoteHost(from);
        conn.setRemotePort(port);
        conn.setLocalAddress(getLocalHost());
        conn.setRetransmitTimeout(getRetransmitTimeout());
        conn.setMaxRetransmitCount(getMaxRetransmitCount());
        conn.setKeepAliveEnabled(isKeepAliveEnabled());
        conn.setKeepAliveTime(getKeepAliveTime());
        conn.setLingerEnabled(isLingerEnabled());
        conn.setEackEnabled(isEackEnabled());
        conn.setForceDelivery(isForceDelivery());
        conn.setLogOptions(getLogOptions());
        conn.setSecurityMode(getSecurityMode());
        conn.setCipherName(getCipherName());
        conn.setCipherKey(getCipherKey());
        // The server's connection timeout, 0 unless changed, becomes the connection's connect
        // timeout.
        conn.setConnectTimeout(getConnectionTimeout());
    }

    /**
     * The first free slot wins. When all slots are full, a refusal message goes to the listener
     * and null is returned.
     */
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

    /**
     * Protected so that a subclass can supply another connection type. Each connection receives
     * the server's syncObject and the server itself.
     */
    protected RudpServerConnection createConnection(String id)
    {
        return new RudpServerConnection(null, syncObject, this, id);
    }

    /**
     * Clears only the first slot whose id matches.
     */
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

    /**
     * Queued under syncObject, the lock onTimeout holds while pruning the queue.
     */
    public void scheduleRemoval(String id)
    {
        synchronized (syncObject)
        {
            pendingRemovals.add(id);
        }
    }

    /** Data that is no reliable-UDP traffic (a refused peer): handed on as the server's data. */
    public void deliverData(byte[] data, String from, int port)
    {
        // Sets the server's remote host and port to the sender before delivery, so handlers see
        // where the data came from.
        setRemoteHost(from);
        setRemotePort(port);
        onDataDelivered(data);
    }

    /** Sends a packet of a connection to its peer through the server's socket. */
    public void transmitTo(byte[] packet, String host, int port)
    {
        // Holding syncObject keeps setting the address and sending together, so two connections
        // cannot swap each other's peer mid-send.
        synchronized (syncObject)
        {
            setRemoteHost(host);
            setRemotePort(port);
            sendBuffer(packet);
        }
    }

    /**
     * Takes the connection out of its slot whatever the state. Only state 0 adds it to the
     * established table and reports acceptance; any other state drops it.
     */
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
                // Acceptance is reported on a new thread, so the listener's onAttachment runs off
                // the calling thread.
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
        
        // Always reports state 0 with "OK".
        notifyAttachment(ready.getConnectionId(), 0, "OK");
    }

    public void notifyAttachment(String id, int state, String msg)
    {
        connectionAccepted(id, state, msg);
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
        // Handles only established ids. The listener's onPart runs before removal. A stopped
        // server then closes its socket when no connections remain and shutdownPending is false.
        if (connections.containsKey(id))
        {
            onPart(id, code, msg);
            synchronized (connections)
            {
                connections.remove(id);
            }
            if (!isActive() && getConnectionCount() == 0 && !shutdownPending)
                super.setActive(false);
        }
    }

    public void textReceived(String id, String msg)
    {
        onPair(id, msg);
    }

    public void ackReceived(String id, String data)
    {
        onPair(id, data);
    }

    /**
     * The code is not forwarded; only the id and data reach onPair.
     */
    public void messageReceived(String id, int code, String data)
    {
        onPair(id, data);
    }

    public void binaryReceived(String id, byte[] data)
    {
        onData(id, data);
    }

    public void reportFailure(String id, int error, String msg)
    {
        onField(id, error, msg);
    }

    public void reportClosed(String id)
    {
        onEnd(id);
    }

    /** A connection is established (state 0). */
    public void connectionAccepted(String id, int state, String msg)
    {
        if (listener != null)
            listener.onAttachment(id, state, msg);
    }

    /** A peer asks to connect; clearing flag[0] refuses it. */
    public void fireAcceptEvent(String id, int state, boolean[] flag)
    {
        if (listener != null)
            listener.onFlags(id, state, flag);
    }

    public void onData(String id, byte[] data)
    {
        if (listener != null)
            listener.onData(id, data);
    }

    public void onPart(String id, int state, String msg)
    {
        if (listener != null)
            listener.onPart(id, state, msg);
    }

    public void onField(String id, int state, String msg)
    {
        if (listener != null)
            listener.onField(id, state, msg);
    }

    public void onEnd(String id)
    {
        if (listener != null)
            listener.onEnd(id);
    }

    public void onPair(String id, String msg)
    {
        if (listener != null)
            listener.onPair(id, msg);
    }
}
