package SelveVik;

/**
 * The protocol server as its connector drives it: databases, accounts and grants, listener
 * settings, the licence check and start-up.
 */
public interface ConnectionHandler {

    public void setListener(DataVisitor visitor);

    public void initWorkers() throws Exception;

    public void shutdown();

    public void createDatabase(String name, String account, String password) throws Exception;

    public void createServerRole(String account, String password) throws Exception;

    /**
     * An option by name: listener and session settings, else the server variables.
     */
    public void setOption(String name, Object value)
            throws Exception;

    public boolean isConnectionAllowed(String sessionID);

    public void disconnect(String key)
            throws Exception;

    public void grantPrivilege(String database, String account, int privilege) throws Exception;

    public void grantPrivilege(String database, String account, Privilege privilege) throws Exception;

    public void send(String name, KeyBundleFactory factory);

    /**
     * The TLS certificate: store type, file, password and subject.
     */
    public void onResult(int type, String file, String password, String subject);

    public void setPort(int port) throws Exception;

    /**
     * The client inactivity timeout in milliseconds, checked every interval milliseconds while
     * the timer is enabled.
     */
    public void setIdleTimeout(long timeout) throws Exception;

    public void setWorkerInterval(int interval) throws Exception;

    public void setMaxConnections(int count) throws Exception;

    public void setTimerEnabled(boolean enabled) throws Exception;

    public void setLogger(RemotingLogger logger) throws Exception;

    public void checkLicense(String licenseId, String licensee) throws Exception;

    public MetricsSink getMonitor();
}
