package SelveVik;

/**
 * Callback surface for a connection host: handler and chain setup, per-session operators, and
 * traffic counters.
 */
public interface ConnectionHandler {

    public void setListener(DataVisitor visitor);

    public void initWorkers() throws Exception;

    public void close();

    public void addHandler(String name, String uri, String chainName) throws Exception;

    public void removeHandler(String name, String uri) throws Exception;

    /**
     * handlerId is the key later passed to removeOperator.
     */
    public void addOperator(String handlerId, Object session)
            throws Exception;

    public boolean isConnectionAllowed(String sessionID);

    public void removeOperator(String handlerId)
            throws Exception;

    public void addChain(String name, String urlSpecific, int spec) throws Exception;

    public void setAttribute(String name, ConnectionAttribute attribute);

    public void onEvent(int type, String name, String url, String arg);

    public void recordSession(int direction) throws Exception;

    /**
     * The record methods take byte counts for received, sent and forwarded traffic.
     */
    public void recordReceived(int bytes) throws Exception;

    public void recordSent(int bytes) throws Exception;

    public void recordForwarded(int bytes) throws Exception;

    public void recordServerMessages(boolean enabled) throws Exception;

    public void recordLogin(MessageLogger2 snap) throws Exception;

    public void setInfo(String id, String content) throws Exception;

    public MetricsSink getMonitor();
}
