package cdata.jdbc.xbase;

import SelveVik.XBaseDriver;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * Hands out pooled connections: each wraps a physical connection that the driver opens for the
 * URL set on this data source.
 */
public class xBaseConnectionPoolDataSource implements ConnectionPoolDataSource {

    private String url = "jdbc:xbase:";
    private PrintWriter logWriter;
    private int loginTimeout;

    public String getURL() {
        return this.url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public PooledConnection getPooledConnection() throws SQLException {
        return getPooledConnection(new Properties());
    }

    public PooledConnection getPooledConnection(String user, String password) throws SQLException {
        Properties info = new Properties();
        if (user != null) {
            info.setProperty("User", user);
        }
        if (password != null) {
            info.setProperty("Password", password);
        }
        return getPooledConnection(info);
    }

    private PooledConnection getPooledConnection(Properties info) throws SQLException {
        XBaseDriver driver = new XBaseDriver();
        if (!driver.acceptsURL(this.url)) {
            throw new SQLException("The URL is not an xBase URL: " + this.url);
        }
        return new xBasePooledConnection(driver.connect(this.url, info));
    }

    public PrintWriter getLogWriter() throws SQLException {
        return this.logWriter;
    }

    public void setLogWriter(PrintWriter out) throws SQLException {
        this.logWriter = out;
    }

    public void setLoginTimeout(int seconds) throws SQLException {
        this.loginTimeout = seconds;
    }

    public int getLoginTimeout() throws SQLException {
        return this.loginTimeout;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("The driver does not use java.util.logging.");
    }
}
