package cdata.jdbc.xbase;

import SelveVik.PooledConnectionProxy;
import SelveVik.SqlExceptions;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * Holds one physical connection and lazily hands out a single logical proxy over it; listeners are
 * guarded by their own lock.
 */
public class xBasePooledConnection implements PooledConnection {

    private final Vector<ConnectionEventListener> listeners = new Vector<ConnectionEventListener>();
    private Connection physicalConnection, logicalConnection;

    /**
     * Wraps a physical connection from which a logical connection is handed
     * out to consumers.
     * @param c the physical connection used internally for work. It is not
     * returned directly to consumers.
     */
    xBasePooledConnection(Connection c) throws SQLException {
        this.physicalConnection = c;
        this.logicalConnection = null;
        return;
    }

    public Connection getConnection() throws SQLException {
        // An error event is fired here, but execution continues and a proxy is still built over a
        // null physical connection.
        if (null == this.physicalConnection) {
            // fire connection error event
            fireConnectionEvent(2, new Exception("Invalid physical connection."));
        }

        // generate a logical connection on first access and after the last one was closed.
        if (null == this.logicalConnection || this.logicalConnection.isClosed()) {
            this.logicalConnection = new PooledConnectionProxy(this.physicalConnection, this);
        }
        return this.logicalConnection;
    }

    public void addConnectionEventListener(ConnectionEventListener listener) {
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
        return;
    }

    public void close() throws SQLException {
        // close logical connection before physical connection.
        synchronized (this) {
            if (null != this.logicalConnection) {
                // The logical proxy closes first because it wraps the physical connection closed
                // below.
                this.logicalConnection.close();
                this.logicalConnection = null;
            }
            if (null != this.physicalConnection) {
                this.physicalConnection.close();
                this.physicalConnection = null;
            }
        }

        // remove listeners after closing connection objects
        synchronized (this.listeners) {
            // Listeners are cleared only after closing, so any events raised while closing can
            // still reach them.
            this.listeners.clear();
        }
        return;
    }

    public void removeConnectionEventListener(ConnectionEventListener listener) {
        synchronized (this.listeners) {
            this.listeners.remove(listener);
        }
        return;
    }

    public void addStatementEventListener(StatementEventListener listener) {
        // Statement event listeners are not supported; callers registering one get an unchecked
        // exception.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void removeStatementEventListener(StatementEventListener listener) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * throws a connection event to all listeners with cause ex
     * @param type type of event to throw (1 = closed, 2 = error)
     * @param ex exception object that is cause
     */
    public void fireConnectionEvent(int type, Exception ex) {
        // Held for the whole loop so listeners cannot be added or removed during dispatch.
        synchronized (this.listeners) {
            for (int i = 0; i < this.listeners.size(); i++) {
                ConnectionEventListener listener = this.listeners.elementAt(i);
                if (null != listener) {
                    // A fresh event is built per listener, each converting ex to a SQLException.
                    ConnectionEvent connectionEvent = new ConnectionEvent(this, SqlExceptions.toSqlException(ex));
                    switch (type) {
                        case 1:
                            listener.connectionClosed(connectionEvent);
                            break;
                        case 2:
                            listener.connectionErrorOccurred(connectionEvent);
                            break;
                        // Any type other than 1 or 2 is silently ignored.
                        default:
                            break;
                    }
                }
            }
        }
        return;
    }
}
