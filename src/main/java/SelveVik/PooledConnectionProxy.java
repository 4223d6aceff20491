/*
 * Wraps the physical JDBC connection that a pooled connection hands to a caller. Six methods
 * report a failure through fireConnectionEvent and then rethrow it; most other forwards report it
 * and then return null, false or 0, or return normally from void setters. Closing this handle only
 * notifies the pooled connection, and the schema, abort and network-timeout methods forward with
 * no event at all.
 */
package SelveVik;

import cdata.jdbc.xbase.xBasePooledConnection;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Hands out the pooled physical connection to one caller. Most calls are forwarded to the
 * delegate; failures are reported to the pooled connection as event 2, and only some are rethrown.
 */
public class PooledConnectionProxy implements java.sql.Connection {
	/**
	 * The physical connection that does the work; a null delegate makes isClosed report true.
	 */
	private java.sql.Connection delegate;
	/**
	 * Receives the close and error notifications fired by this handle.
	 */
	private xBasePooledConnection pooledConnection;
	/**
	 * Set once by close() and never cleared, so a closed handle cannot be reopened.
	 */
	private boolean closed;
	
	public PooledConnectionProxy(java.sql.Connection delegate, xBasePooledConnection pooledConnection) {
		this.delegate = delegate;
		this.pooledConnection = pooledConnection;
		this.closed = false; 
	}
	
	/**
	 * Marks only this handle closed; the delegate itself is not closed here.
	 */
	public void close() throws SQLException {
		// A repeated close returns here, so the pooled connection is notified at most once per
		// handle.
		if (closed) return;
		this.closed = true;
		// Event 1 signals a close, event 2 an error with its exception.
		pooledConnection.fireConnectionEvent(1, null);
	}

	/**
	 * True after close() or when there is no delegate; otherwise the delegate is asked, so a
	 * physical connection closed underneath also reads as closed.
	 */
	@Override
	public boolean isClosed() throws SQLException {
		return closed || delegate == null ? true : delegate.isClosed();
	}

	public Statement createStatement() throws SQLException {
		// After close() this call fails before reaching the delegate.
		if (closed) throw new SQLException("Connection is closed");
		try {
			return delegate.createStatement();
		} catch (Exception ex) {
			// The exception is reported and then rethrown to the caller.
			pooledConnection.fireConnectionEvent(2, ex);
			// Rethrowing the caught Exception compiles because the try body can only throw
			// SQLException or unchecked exceptions, so the declared signature still holds.
			throw ex;
		}
	}

	/**
	 * This overload reports and rethrows, whereas the other prepareStatement overloads return null
	 * on failure.
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		try {
			return delegate.prepareStatement(sql);
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
			throw ex;
		}
	}

	/**
	 * On failure the event fires and null is returned, so callers have to check for null rather
	 * than catch an exception.
	 */
	public CallableStatement prepareCall(String sql) throws SQLException {
		try {
			return delegate.prepareCall(sql);
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
		return null;
	}

	/**
	 * A failed translation yields null after the error event.
	 */
	public String nativeSQL(String sql) throws SQLException {
		try {
			return delegate.nativeSQL(sql);
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
		return null;
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		try {
			delegate.setAutoCommit(autoCommit);
		} catch (Exception ex) {
			// Setter failures are reported and then rethrown to the caller.
			pooledConnection.fireConnectionEvent(2, ex);
			throw ex;
		}
	}

	/**
	 * A failure reads as false, the same as auto-commit being off, so the return value cannot tell
	 * the two apart.
	 */
	public boolean getAutoCommit() throws SQLException {
		try {
			return delegate.getAutoCommit();
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
		return false;
	}

	public void commit() throws SQLException {
		try {
			delegate.commit();
		} catch (Exception ex) {
			// A failed commit is reported and then rethrown to the caller.
			pooledConnection.fireConnectionEvent(2, ex);
			throw ex;
		}
	}

	public void rollback() throws SQLException {
		try {
			delegate.rollback();
		} catch (Exception ex) {
			// Unlike commit, a failed rollback reaches the caller only through the connection event.
			pooledConnection.fireConnectionEvent(2, ex);
		}
	}

	
	/**
	 * Returns null when the metadata cannot be read.
	 */
	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		try {
			return delegate.getMetaData();
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
		return null;
	}

	/**
	 * Failures in this setter and in setCatalog, setTransactionIsolation, clearWarnings,
	 * setTypeMap and setHoldability are only reported, so the caller sees a normal return.
	 */
	public void setReadOnly(boolean readOnly) throws SQLException {
		try {
			delegate.setReadOnly(readOnly);
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
	}

	/**
	 * A failure reads as false, the same as a writable connection.
	 */
	public boolean isReadOnly() throws SQLException {
		try {
			return delegate.isReadOnly();
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
		return false;
	}

	public void setCatalog(String catalog) throws SQLException {
		try {
			delegate.setCatalog(catalog);
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
	}

	/**
	 * Null on failure.
	 */
	public String getCatalog() throws SQLException {
		try {
			return delegate.getCatalog();
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
		return null;
	}

	public void setTransactionIsolation(int level) throws SQLException {
		try {
			delegate.setTransactionIsolation(level);
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
	}

	public int getTransactionIsolation() throws SQLException {
		try {
			return delegate.getTransactionIsolation();
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
		// A failure returns 0, which equals Connection.TRANSACTION_NONE.
		return 0;
	}

	/**
	 * Null here means either no warnings or a failure that went out only as an event.
	 */
	public SQLWarning getWarnings() throws SQLException {
		try {
			return delegate.getWarnings();
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
		return null;
	}

	public void clearWarnings() throws SQLException {
		try {
			delegate.clearWarnings();
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
	}

	/**
	 * The createStatement overloads taking result-set options neither check the closed flag nor
	 * rethrow; they return null on failure.
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency)
			throws SQLException {
		try {
			return delegate.createStatement(resultSetType, resultSetConcurrency);
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
		return null;
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		try {
			return delegate.prepareStatement(sql, resultSetType, resultSetConcurrency);
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
		return null;
	}

	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		try {
			return delegate.prepareCall(sql, resultSetType, resultSetConcurrency);
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
		return null;
	}

	public Map<String, Class<?>> getTypeMap() throws SQLException {
		try {
			return delegate.getTypeMap();
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
		return null;
	}

	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		try {
			delegate.setTypeMap(map);
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
	}

	public void setHoldability(int holdability) throws SQLException {
		try {
			delegate.setHoldability(holdability);
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
	}

	public int getHoldability() throws SQLException {
		try {
			return delegate.getHoldability();
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
		// A failure returns 0, which is none of the ResultSet holdability constants.
		return 0;
	}

	/**
	 * The unnamed savepoint rethrows after reporting, whereas the named overload below returns
	 * null.
	 */
	public Savepoint setSavepoint() throws SQLException {
		try {
			return delegate.setSavepoint();
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
			throw ex;
		}
	}

	/**
	 * Callers must test for null, since the exception only reaches the pooled connection.
	 */
	public Savepoint setSavepoint(String name) throws SQLException {
		try {
			return delegate.setSavepoint(name);
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
		return null;
	}

	/**
	 * Rolling back to a savepoint rethrows after reporting, as commit does.
	 */
	public void rollback(Savepoint savepoint) throws SQLException {
		try {
			delegate.rollback(savepoint);
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
			throw ex;
		}
	}

	/**
	 * A failed release is only reported.
	 */
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		try {
			delegate.releaseSavepoint(savepoint);
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
	}

	public Statement createStatement(int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		try {
			return delegate.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
		return null;
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		try {
			return delegate.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
		return null;
	}

	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		try {
			return delegate.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
		return null;
	}

	/**
	 * The key-generation and column-list prepareStatement overloads return null on failure.
	 */
	public PreparedStatement prepareStatement(String sql,
			int autoGeneratedKeys) throws SQLException {
		try {
			return delegate.prepareStatement(sql, autoGeneratedKeys);
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
		return null;
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
			throws SQLException {
		try {
			return delegate.prepareStatement(sql, columnIndexes);
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
		return null;
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames)
			throws SQLException {
		try {
			return delegate.prepareStatement(sql, columnNames);
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
		return null;
	}

	/**
	 * The LOB and XML factories return null when the delegate cannot create the object.
	 */
	public Clob createClob() throws SQLException {
		try {
			return delegate.createClob();
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
		return null;
	}

	public Blob createBlob() throws SQLException {
		try {
			return delegate.createBlob();
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
		return null;
	}

	public NClob createNClob() throws SQLException {
		try {
			return delegate.createNClob();
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
		return null;
	}

	public SQLXML createSQLXML() throws SQLException {
		try {
			return delegate.createSQLXML();
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
		return null;
	}

	/**
	 * Any failure, including one from the validity check itself, is reported and read as not
	 * valid.
	 */
	public boolean isValid(int timeout) throws SQLException {
		try {
			return delegate.isValid(timeout);
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
		return false;
	}

	/**
	 * Failures in both setClientInfo overloads are reported and not rethrown.
	 */
	public void setClientInfo(String name, String value)
			throws SQLClientInfoException {
		try {
			delegate.setClientInfo(name, value);
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
	}

	public void setClientInfo(Properties properties)
			throws SQLClientInfoException {
		try {
			delegate.setClientInfo(properties);
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
	}

	/**
	 * Both getClientInfo overloads return null on failure.
	 */
	public String getClientInfo(String name) throws SQLException {
		try {
			return delegate.getClientInfo(name);
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
		return null;
	}

	public Properties getClientInfo() throws SQLException {
		try {
			return delegate.getClientInfo();
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
		return null;
	}

	/**
	 * Array and struct creation both return null on failure.
	 */
	public Array createArrayOf(String typeName, Object[] elements)
			throws SQLException {
		try {
			return delegate.createArrayOf(typeName, elements);
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
		return null;
	}

	public Struct createStruct(String typeName, Object[] attributes)
			throws SQLException {
		try {
			return delegate.createStruct(typeName, attributes);
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
		return null;
	}

	/**
	 * Looks only at the delegate, not at this proxy's own type; null on failure.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		try {
			return delegate.unwrap(iface);
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
		return null;
	}

	/**
	 * Also consults only the delegate; false on failure.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		try {
			return delegate.isWrapperFor(iface);
		} catch (Exception ex) {
			pooledConnection.fireConnectionEvent(2, ex);
		}
		return false;
	}

	/**
	 * From here to the end, calls go straight to the delegate: exceptions propagate unreported and
	 * no event fires.
	 */
	@Override
	public void setSchema(String schema) throws SQLException {
		delegate.setSchema(schema);
	}

	@Override
	public String getSchema() throws SQLException {
		return delegate.getSchema();
	}

	/**
	 * Reaches the physical connection directly, without marking this handle closed or notifying
	 * the pooled connection.
	 */
	@Override
	public void abort(Executor executor) throws SQLException {
		delegate.abort(executor);
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		delegate.setNetworkTimeout(executor, milliseconds);
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return delegate.getNetworkTimeout(); 
	}
}
