/*
 * Pairs a JDBC Connection with an auto-commit flag and an ownership flag; the one-argument
 * constructor sets auto-commit to true, and ownsConnection starts true for both constructors.
 */
package SelveVik;

import java.sql.Connection;

/**
 * <p>Holds the connection and its status</p>
 */
public class ConnectionHolder {
    public Connection connection;
    public boolean autoCommit = true;
    public boolean ownsConnection = true;
    
    public ConnectionHolder(Connection newConn) {
        this(newConn, true);
    }
    
    public ConnectionHolder(Connection newConn, boolean ac) {
        this.connection = newConn;
        this.autoCommit = ac;
    }
}
