/*
 * Holds the connection parameters given to the full constructor and exposes the user, password and
 * URL through getters. The no-argument constructor sets every string field to an empty string and
 * port to zero, so none of its fields are null. clone delegates to the superclass.
 */
package SelveVik;

public class ConnectionSettings extends SettingsBase {

    private String schema;
    private String catalog;
    private String server;
    private String database;
    /**
     * A long, unlike the string fields; the no-argument constructor sets it to 0.
     */
    private long port;
    private String driver;
    private String user;
    private String password;
    private String url;

    public ConnectionSettings(String database, String driver, String schema,
                              String server, String catalog, long port,
                              String user, String password, String url) {

        this.database = database;
        this.driver = driver;
        this.schema = schema;
        this.server = server;
        this.catalog = catalog;
        this.port = port;
        this.user = user;
        this.password = password;
        this.url = url;
    }

    public ConnectionSettings() {
        this.database = "";
        this.driver = "";
        this.schema = "";
        this.server = "";
        this.catalog = "";
        this.port = 0;
        this.user = "";
        this.password = "";
        this.url = "";
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Whatever SettingsBase.clone does decides how these fields are carried into the copy.
        return super.clone();
    }
}
