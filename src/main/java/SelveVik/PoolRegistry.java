package SelveVik;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Hands out data source connections: from a ConnectionPool registered under the connection string
 * when pooling is on (UseConnectionPooling), else a new connection for each call. Connections are
 * given back through releaseConnection, which returns a pooled one to its pool and closes any other.
 */
public class PoolRegistry {

	private static PoolRegistry instance;
	private static final Object instanceLock = new Object();

	/**
	 * Supplies and registers the connections; null builds a plain DataSourceConfig.
	 */
	private final ItemRegistry connector;

	private final Hashtable<String, ConnectionPool> pools = new Hashtable<String, ConnectionPool>();

	/**
	 * The pool that lent each connection still out, by identity.
	 */
	private final Map<CacheConnectionBase, ConnectionPool> lent = new IdentityHashMap<CacheConnectionBase, ConnectionPool>();

	protected PoolRegistry(ItemRegistry connector) {
		this.connector = connector;
	}

	public static PoolRegistry getInstance() {
		if (instance == null) {
			synchronized (instanceLock) {
				if (instance == null) {
					instance = new PoolRegistry(null);
				}
			}
		}
		return instance;
	}

	/**
	 * A registry of its own whose connections come from the given connector.
	 */
	public static PoolRegistry create(ItemRegistry connector) {
		return new PoolRegistry(connector);
	}

	public ConnectionPool getPool(String connectionString) {
		return pools.get(connectionString);
	}

	public Object connect(String source, String connectionString) throws Exception {
		return connectWithOverrides(source, connectionString, null, null);
	}

	/**
	 * Returns a connection for the connection string. The properties (lower-case keys, as the driver
	 * normalises them) override the string's own values; persistentProps are the caller's raw values
	 * and are applied before them, so the merged properties win.
	 */
	public Object connectWithOverrides(String source, String connectionString, Hashtable properties, Hashtable persistentProps) throws Exception {
		Hashtable<Object, Object> props = new Hashtable<Object, Object>();
		if (persistentProps != null) {
			props.putAll(persistentProps);
		}
		if (properties != null) {
			props.putAll(properties);
		}

		ConnectionPool pool;
		synchronized (pools) {
			pool = pools.get(connectionString);
			if (pool == null && StringUtil.parseBoolean(String.valueOf(props.get("useconnectionpooling")), false)) {
				Object user = props.get("user");
				pool = new ConnectionPool(source, connectionString, user == null ? null : user.toString(), props);
				pool.setConnector(connector);
				pool.start();
				pools.put(connectionString, pool);
			}
		}

		if (pool != null) {
			DataSourceConfig connection = pool.acquire();
			if (connection != null) {
				synchronized (lent) {
					lent.put(connection, pool);
				}
				return connection;
			}
			// A pool shut down meanwhile lends nothing; the connection is then made unpooled.
		}

		DataSourceConfig connection = connector == null ? null : connector.find(source);
		if (connection == null) {
			connection = new DataSourceConfig(source);
		}
		connection.setConnectionString(connectionString);
		for (Enumeration<Object> keys = props.keys(); keys.hasMoreElements(); ) {
			String name = keys.nextElement().toString();
			connection.setProperty(name, String.valueOf(props.get(name)));
		}
		if (connector != null) {
			connector.register(connection);
		}
		// Opened here as a pool opens the connections it makes; a failed open closes itself.
		connection.open();
		return connection;
	}

	/**
	 * Gives a pooled connection back to its pool; any other connection is closed. Null does nothing.
	 */
	public void releaseConnection(CacheConnectionBase session) throws Exception {
		if (session == null) {
			return;
		}
		ConnectionPool pool;
		synchronized (lent) {
			pool = lent.remove(session);
		}
		// A pooled connection given back twice goes to its pool again, which ignores it as idle.
		if (pool == null && session instanceof DataSourceConfig) {
			pool = ((DataSourceConfig) session).getConnectionPool();
		}
		if (pool != null) {
			pool.release((DataSourceConfig) session);
		} else {
			session.close();
		}
	}

	/**
	 * Shuts the pool down and drops it, so the next connect for the string makes a new one.
	 */
	public void closePool(String connectionString) {
		ConnectionPool pool = pools.remove(connectionString);
		if (pool != null) {
			pool.shutdown();
		}
	}
}
