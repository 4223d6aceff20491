package SelveVik;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
 * JDBC connection base class.
 **/
public abstract class AbstractConnection {

	/**
	 * Client info keys set one at a time are stored in upper case.
	 */
	private Properties clientInfo = new Properties();
	protected CacheConnectionBase session;
	protected RuntimeException pendingError;
	private int isolation = 0;
	private String schemaName;
	private AbstractStatement batch;
	private final Object lock = new Object();

	protected AbstractConnection(CacheConnectionBase session) {
		this.session = session;
	}

	/**
	 * Clear all warnings associated with this Connection.
	 */
	public void clearWarnings() throws SQLException {
	}

	/**
	 * Close the connection.
	 */
	public void close() throws SQLException {
		closeSession();
	}

	/** Commit pending transaction on connection. */
	public void commit() throws SQLException {
		// A pending batch is executed before the transaction commits, so its statements are part
		// of it.
		if (batch != null)
			flushBatch();

		// Commit and rollback reach the session only when the SupportTransaction property is true;
		// otherwise only the batch is handled.
		if (session.getBooleanProperty(DriverProperty.SupportTransaction, false)) {
			try {
				this.session.commitTransaction();
			} catch (Exception e) {
				throw SqlExceptions.toSqlException(e);
			}
		}
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
	}

	public Blob createBlob() throws SQLException {
		throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
	}

	public abstract StatementFactory getFactory();

	public Clob createClob() throws SQLException {
		throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
	}

	public NClob createNClob() throws SQLException {
		throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
	}

	public SQLXML createSQLXML() throws SQLException {
		throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
	}

	public Statement createStatement() throws SQLException {
		// Defaults match checkCursorOptions: forward-only, read-only, cursors closed at commit.
		return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		checkCursorOptions(resultSetType, resultSetConcurrency, resultSetHoldability);
		return getFactory().createStatement(this, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return createStatement(resultSetType, resultSetConcurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
	}

	/** Returns current transaction commit mode. */
	public boolean getAutoCommit() throws SQLException {
		// Without transaction support the connection always reports autocommit as true.
		if (session.getBooleanProperty(DriverProperty.SupportTransaction, false)) {
			try {
				return session.isAutoCommit();
			} catch (Exception e) {
				throw SqlExceptions.toSqlException(e);
			}
		} else
			return true;
	}

	/** Retrieve the current catalog name for this connection. */
	public String getCatalog() throws SQLException {
		return this.session.getCatalog();
	}

	/** Get client info properties currently set on this connection. */
	public Properties getClientInfo() throws SQLException {
		return clientInfo;
	}

	/**
	 * Get the client info property with the specified name currently set on this
	 * connection.
	 */
	public String getClientInfo(String name) throws SQLException {
		return clientInfo.getProperty(name);
	}

	/** Return holdability mode for this connection. */
	public int getHoldability() throws SQLException {
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	/** Get database metadata for this connection. */
	public DatabaseMetaData getMetaData() throws SQLException {
		return getFactory().createDatabaseMetaData(this);
	}

	/** Retrieve current transaction isolation level for this connection. */
	public int getTransactionIsolation() throws SQLException {
		return isolation;
	}

	/** Retrieve type map for this connection. */
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		throw SqlExceptions.fromMessage("getTypeMap() is not supported.");
	}

	public String getSchemaName() {
		return schemaName;
	}

	/**
	 * Get the first warning associated with this Connection.
	 */
	public SQLWarning getWarnings() throws SQLException {
		return null;
	}

	/**
	 * Check to see if the connection is closed.
	 */
	public boolean isClosed() throws SQLException {
		boolean isOpen = false;
		if (this.session != null) {
			// With no second config the session state decides; with one, the connection counts as
			// open only when the retry count is 1.
			if (((DataSourceConfig) this.session).getConnectionPool() == null) {
				isOpen = this.session.isOpen();
			} else {
				if (((DataSourceConfig) this.session).getRetryCount() == 1) {
					isOpen = this.session.isOpen();
				}
			}
		}

		return !isOpen;
	}

	public boolean isReadOnly() throws SQLException {
		return true;
	}

	/***
	 * Pings the session if the connection is open.
	 */
	public boolean isValid(int timeout) throws SQLException {
		// Any ping failure is read as an invalid connection and returns false; the timeout is not
		// used.
		if (!isClosed()) {
			try {
				this.session.ping();
				return true;
			} catch (Exception e) {
				// Swallow, it's telling us we're not valid.
			}
		}
		return false;
	}

	/**
	 * Check whether this driver implements a particular interface.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	/** Returns the SQL unchanged. */
	public String nativeSQL(String sql) throws SQLException {
		return sql;
	}

	/**
	 * Construct a CallableStatement to call a stored procedure.
	 */
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		checkCursorOptions(resultSetType, resultSetConcurrency, resultSetHoldability);
		return getFactory().createCallableStatement(sql, this, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	/** Construct a CallableStatement to call a stored procedure. */
	public CallableStatement prepareCall(String sql) throws SQLException {
		return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	/** Construct a CallableStatement to call a stored procedure. */
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return prepareCall(sql, resultSetType, resultSetConcurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	/** Get a PreparedStatement containing the supplied SQL string. */
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return prepareStatement(sql, resultSetType, resultSetConcurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	/** Get a PreparedStatement containing the supplied SQL string. */
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		// The column names are not used; this behaves like prepareStatement(sql).
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
				ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	/**
	 * Get a PreparedStatement containing the supplied SQL string.
	 */
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		checkCursorOptions(resultSetType, resultSetConcurrency, resultSetHoldability);
		return getFactory().createPreparedStatement(sql, this, 2, resultSetType,
				resultSetConcurrency, resultSetHoldability);
	}

	/**
	 * Get a PreparedStatement containing the supplied SQL string.
	 */
	public PreparedStatement prepareStatementFull(String sql, int autoGeneratedKeys, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		checkCursorOptions(resultSetType, resultSetConcurrency, resultSetHoldability);
		return getFactory().createPreparedStatement(sql, this, autoGeneratedKeys, resultSetType, resultSetConcurrency,
				resultSetHoldability);
	}

	/**
	 * Get a PreparedStatement containing the supplied SQL string.
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
				ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		return prepareStatementFull(sql, autoGeneratedKeys, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
				ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	/**
	 * The column indexes are not used.
	 */
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
				ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	/** Forget the named savepoint. Savepoints not yet supported. Stub only. */
	public void releaseSavepoint(Savepoint arg0) throws SQLException {
	}

	/** Roll the current transaction back. */
	public void rollback() throws SQLException {
		// Rollback discards the batch without executing it.
		if (batch != null)
			discardBatch();

		if (session.getBooleanProperty(DriverProperty.SupportTransaction, false)) {
			try {
				this.session.rollbackTransaction();
			} catch (Exception e) {
				throw SqlExceptions.toSqlException(e);
			}
		}
	}

	/** Rolls back the whole transaction; savepoints are not supported. */
	public void rollback(Savepoint savepoint) throws SQLException {
		rollback();
	}

	/**
	 * Control whether SQL statements are automatically committed on success.
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		// With TransactionAsBatch, turning autocommit off opens a batch statement and turning it
		// on runs the batch.
		if (session.getBooleanOption("TransactionAsBatch", false)) {
			if (autoCommit) {
				if (batch != null) {
					this.flushBatch();
				}
			} else {
				if (batch == null) {
					batch = (AbstractStatement) SqlExceptionUtils.unwrap(createStatement());
				}
			}
		}
		if (session.getBooleanProperty(DriverProperty.SupportTransaction, false)) {
			try {
				session.setAutoCommit(autoCommit);
			} catch (Exception e) {
				throw SqlExceptions.toSqlException(e);
			}
		}
	}

	/** Set the current catalog name. */
	public void setCatalog(String catalog) throws SQLException {
		try {
			session.setCatalog(catalog);
		} catch (Exception e) {
			throw SqlExceptions.toSqlException(e);
		}
	}

	/** Set this connection's client info properties. */
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		// Replaces the full set of properties.
		clientInfo = properties;
	}

	/** Set this connection's client info property value. */
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		// The name is upper-cased before storage, so getClientInfo(name) only finds it when
		// queried with the upper-case key.
		String upName = StringUtil.toUpperCase(name);
		// The OEMKey value is also passed to the connection info reporter when one is available.
		if (StringUtil.equalsIgnoreCase2(upName, "OEMKey")) {
			RemoteCheckReporter con = BuildInfo.getConnectionInfo();
			if (con != null)
				con.setConfig(1, value);
		}
		clientInfo.put(upName, value);
	}

	/** Set holdability. Stub only. */
	public void setHoldability(int holdability) throws SQLException {
		return;
	}

	/** Set connection read-only property. Stub only. */
	public void setReadOnly(boolean readOnly) throws SQLException {
	}

	/** Create a new savepoint. Not supported. */
	public Savepoint setSavepoint() throws SQLException {
		throw SqlExceptions.fromMessage("This operation is not supported.");
	}

	/** Create a new savepoint. Not supported. */
	public Savepoint setSavepoint(String name) throws SQLException {
		throw SqlExceptions.fromMessage("This operation is not supported.");
	}

	/** Set this connection's transaction isolation level. */
	public void setTransactionIsolation(int level) throws SQLException {
		if (session.getBooleanProperty(DriverProperty.SupportTransaction, false)) {
			// The level is stored before the session call, so getTransactionIsolation returns it
			// even if that call fails.
			isolation = level;

			try {
				// Levels other than the four JDBC constants are sent to the session as -1.
				int iso = -1;
				switch (isolation) {
				case Connection.TRANSACTION_READ_UNCOMMITTED:
					iso = 256;
					break;
				case Connection.TRANSACTION_READ_COMMITTED:
					iso = 4096;
					break;
				case Connection.TRANSACTION_REPEATABLE_READ:
					iso = 65536;
					break;
				case Connection.TRANSACTION_SERIALIZABLE:
					iso = 1048576;
					break;
				}
				session.setIsolation(iso);
			} catch (Exception e) {
				throw SqlExceptions.toSqlException(e);
			}
		}
	}

	/** Set this connection's type map. Stub only. */
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		return;
	}

	/**
	 * Returns this object cast to the given type if it is assignable to it;
	 * otherwise an SQLException is thrown.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isAssignableFrom(this.getClass()))
			return iface.cast(this);
		else
			throw new SQLException("Cannot unwrap to " + iface.getName());
	}

	public void setSchema(String schema) throws SQLException {
		return;
	}

	public String getSchema() throws SQLException {
		return (this.session != null) ? this.session.getSchema() : null;
	}

	public void abort(Executor executor) throws SQLException {
		if (null == executor)
			throw SqlExceptions
					.fromMessage(JdbcMessageFormatter.format("Invalid '{0}' parameter value: {1}.", "executor", "null"));

		// Closing runs on the executor; failures there are ignored.
		executor.execute(() -> {
			try {
				closeSession();
			} catch (Exception e) {
			}
		});
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		return;
	}

	public int getNetworkTimeout() throws SQLException {
		// The session timeout is in seconds and is returned in milliseconds, for example 30
		// becomes 30000.
		return (this.session != null)
				? (this.session.getTimeout() * 1000)
				: 0;
	}

	// Internal
	public CacheConnectionBase getSession() {
		return this.session;
	}

	public void applyProperties(ConnectionPropertyValidator validator, Properties prop) {

	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	// Throws unsupported exception if cursor options fall outside the scope that this driver supports.
	private void checkCursorOptions(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		// Scroll-insensitive is also accepted, despite the message; any holdability other than
		// CLOSE_CURSORS_AT_COMMIT is rejected.
		if (!(resultSetType == ResultSet.TYPE_FORWARD_ONLY
				|| resultSetType == ResultSet.TYPE_SCROLL_INSENSITIVE))
			throw SqlExceptions.fromMessage("This driver only supports TYPE_FORWARD_ONLY cursors.");

		if (resultSetHoldability != ResultSet.CLOSE_CURSORS_AT_COMMIT)
			throw SqlExceptions.fromMessage("This driver only supports closing cursors at commit.");
	}

	protected AbstractStatement getBatch() {
		return this.batch;
	}

	/**
	 * The batch is discarded even when executeBatch throws.
	 */
	protected void flushBatch() throws SQLException {
		if (batch != null) {
			try {
				batch.executeBatch();
			} finally {
				discardBatch();
			}
		}
	}

	protected void discardBatch() throws SQLException {
		if (batch != null) {
			// Nested finally blocks make sure close runs and the field is set to null even when
			// clearBatch or close throws.
			try {
				batch.clearBatch();
			} finally {
				try {
					batch.close();
				} finally {
					batch = null;
				}
			}
		}
	}

	/**
	 * Discards any pending batch and releases the session to the pool registry.
	 */
	private void closeSession() throws SQLException {
		if (this.batch != null ||
				this.session != null) {

			// The lock serialises close and abort so the batch and session are not released twice
			// at once.
			synchronized (this.lock) {
				discardBatch(); /* Batch transaction is special case: discard w/o committing */

				try {
					// Release is attempted even when session is null, as long as a batch was
					// present.
					PoolRegistry.getInstance().releaseConnection(this.session);
				} catch (Exception exc) {
					throw SqlExceptions.fromMessage(exc.getMessage());
				}
			}
		}
	}

}
