package SelveVik;

/**
 * A database served by a provider class named at creation, with the connection string it is
 * opened with.
 */
abstract class DatabaseProvider extends Endpoint {

    private final String providerName;

    private final String connectionString;

    protected DatabaseProvider(String name, String providerName, String connectionString) {
        super(name);
        this.providerName = providerName;
        this.connectionString = connectionString;
    }

    public String getProviderName() {
        return this.providerName;
    }

    @Override
    public String getConnectionString() {
        return this.connectionString;
    }

    /** Grants the privileges whose bits are set to one user. */
    public abstract void setLevel(String user, int bits) throws Exception;

    public abstract void grant(String user, Privilege privilege) throws Exception;

    public abstract String[] listNames();

    @Override
    public void setOption(String user, int bits) throws Exception {
        setLevel(user, bits);
    }

    @Override
    public void setOption(String user, Privilege privilege) throws Exception {
        grant(user, privilege);
    }

    @Override
    public String[] getNames() {
        return listNames();
    }
}
