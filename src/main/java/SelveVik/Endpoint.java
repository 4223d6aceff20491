package SelveVik;

/**
 * A database that the server offers to its clients: its name, the driver that serves it and the
 * privileges its users hold on it.
 */
abstract class Endpoint implements Cloneable {

    private final String name;

    private AbstractDatabaseDriver driver;

    protected Endpoint(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public AbstractDatabaseDriver getDriver() {
        return this.driver;
    }

    public AbstractDatabaseDriver getHandler() {
        return this.driver;
    }

    public void setDriver(AbstractDatabaseDriver driver) {
        this.driver = driver;
    }

    /** What the server's router opens the database with; an entry without them gives null. */
    public String getConnectionString() {
        return null;
    }

    public String getUserName() {
        return null;
    }

    public String getPassword() {
        return null;
    }

    /** Grants the privileges whose bits are set to one user. */
    public abstract void setOption(String user, int bits) throws Exception;

    /** Grants one privilege to one user. */
    public abstract void setOption(String user, Privilege privilege) throws Exception;

    public abstract boolean hasPrivilege(String user, Privilege privilege) throws Exception;

    /** The names of the users that hold privileges here. */
    public abstract String[] getNames();

    public String[] getUserNames() {
        return getNames();
    }
}
