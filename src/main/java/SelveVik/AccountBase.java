package SelveVik;

/**
 * A database created for one account: the account's name, password and client host, and the
 * grants it holds per scope.
 */
abstract class AccountBase extends Endpoint {

    private final String password;

    private final String host;

    protected AccountBase(String userName, String password, String host) {
        super(userName);
        this.password = password;
        this.host = host;
    }

    @Override
    public String getUserName() {
        return getName();
    }

    @Override
    public String getPassword() {
        return this.password;
    }

    /** A database made by ConnectionManager.createDatabase keeps its connection string here. */
    @Override
    public String getConnectionString() {
        return this.host;
    }

    public String getHost() {
        return this.host;
    }

    public abstract void grantBits(String scopeName, int bits) throws Exception;

    public abstract void grant(String scopeName, Privilege privilege) throws Exception;

    @Override
    public void setOption(String user, int bits) throws Exception {
        grantBits(user, bits);
    }

    @Override
    public void setOption(String user, Privilege privilege) throws Exception {
        grant(user, privilege);
    }
}
