package SelveVik;

/**
 * One client connection of the server as its manager tracks it: the connection key, the id of
 * the session, the time of its last activity, its working state and the database it works in.
 */
abstract class AbstractHandle {

    private final String id;

    private final String name;

    private final ConnectionManager owner;

    private long timestamp;

    private WorkerState state;

    private AbstractEndpointRegistry writer;

    private Endpoint database;

    protected AbstractHandle(String id, String name, ConnectionManager owner) {
        this.id = id;
        this.name = name;
        this.owner = owner;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public ConnectionManager getOwner() {
        return this.owner;
    }

    /** True while the manager holds this handle as the active connection under its key. */
    public boolean isActive() {
        return this.owner != null && this.owner.findActiveConnection(this.name) == this;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setLastActive(long time) {
        setTimestamp(time);
    }

    public WorkerState getState() {
        return this.state;
    }

    public void setState(WorkerState state) {
        this.state = state;
    }

    public AbstractEndpointRegistry getWriter() {
        return this.writer;
    }

    /** The registry that the databases of this connection are looked up in. */
    public void setWriter(AbstractEndpointRegistry writer) {
        this.writer = writer;
    }

    /** Makes the named database current; false when the registry does not know it. */
    public boolean selectDatabase(String databaseName) {
        Endpoint found = (this.writer != null && databaseName != null) ? this.writer.find(databaseName) : null;
        if (found == null) {
            return false;
        }
        this.database = found;
        return true;
    }

    public Endpoint getDatabase() {
        return this.database;
    }

    public String getDefaultSchema() {
        return this.database != null ? this.database.getName() : null;
    }

    public boolean hasCurrentDatabase() {
        return hasDefaultSchema();
    }

    public String getCurrentDatabase() {
        return getDefaultSchema();
    }

    public boolean hasDefaultSchema() {
        String schema = getDefaultSchema();
        return schema != null && schema.length() > 0;
    }

    /** The text shown for the connection in the connection list: its current database. */
    public String getDescription() {
        String schema = getDefaultSchema();
        return schema != null ? schema : "";
    }
}
