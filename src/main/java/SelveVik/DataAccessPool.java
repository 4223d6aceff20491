/*
 * Keeps one opened SessionOptions per key made from a driver class name and connection properties.
 * getConnection returns the cached entry, or else creates, opens and stores one. createConnection
 * picks the data-access class by testing an ordered chain of static predicates on the class name,
 * and the first match wins. closeAll closes every entry and empties the cache. All cache access
 * locks the table, so a slow open blocks other callers.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class DataAccessPool {
	private static final String[] knownDriverClasses = {
			"com.microsoft.sqlserver.jdbc.SQLServerConnection", "com.microsoft.sqlserver.jdbc.SQLServerDriver",
			"oracle.jdbc.OracleConnection", "oracle.jdbc.OracleDriver",
			"oracle.jdbc.OracleConnection", "oracle.jdbc.OracleDriver",
			"oracle.jdbc.driver.OracleConnection", "oracle.jdbc.driver.OracleDriver",
			"oracle.jdbc.OracleConnection", "oracle.jdbc.OracleDriver",
			"org.sqlite.Conn", "org.sqlite.JDBC",
			"","",
			"cdata.jdbc.mariadb.MariaDBConnection", "cdata.jdbc.mariadb.MariaDBDriver",
			"cdata.jdbc.azuresynapse.AzureSynapseConnection", "cdata.jdbc.azuresynapse.AzureSynapseDriver",
			"cdata.jdbc.alloydb.AlloyDBConnection", "cdata.jdbc.alloydb.AlloyDBDriver",
			"cdata.jdbc.singlestore.SingleStoreConnection", "cdata.jdbc.singlestore.SingleStoreDriver",
			"cdata.jdbc.postgresql.PostgreSQLConnection", "cdata.jdbc.postgresql.PostgreSQLDriver",
			"cdata.jdbc.redshift.RedshiftConnection", "cdata.jdbc.redshift.RedshiftDriver",
			"", "",
			"cdata.jdbc.db2.DB2Connection",
			"",
			"com.vertica.jdbc.Driver.VerticaConnection","com.vertica.jdbc.Driver",
			"sap.jdbc4.sqlanywhere.IConnection", "sap.jdbc4.sqlanywhere.IDriver",
			"cdata.jdbc.apachekafka.ApacheKafkaConnection", "cdata.jdbc.apachekafka.ApacheKafkaDriver",
			"cdata.jdbc.dynamics365.Dynamics365Connection", "cdata.jdbc.dynamics365.Dynamics365Driver",
			"cdata.jdbc.cds.CDSConnection", "",
			"cdata.jdbc.googlebigquery.GoogleBigQueryConnection", "cdata.jdbc.googlebigquery.GoogleBigQueryDriver",
			"cdata.jdbc.dynamicscrm.DynamicsCRMConnection", "cdata.jdbc.dynamicscrm.DynamicsCRMDriver",
			"cdata.jdbc.couchbasesync.CouchbaseSyncConnection", "cdata.jdbc.couchbasesync.CouchbaseSyncDriver",
			"cdata.jdbc.saphana.SAPHANAConnection", "cdata.jdbc.saphana.SAPHANADriver",
			"org.apache.derby.jdbc.EmbeddedConnection", "org.apache.derby.jdbc.EmbeddedDriver",
			"org.apache.derby.impl.jdbc.EmbedConnection", "org.apache.derby.jdbc.EmbeddedDriver",
			"org.mariadb.jdbc.MariaDbConnection", "org.mariadb.jdbc.Driver",
			"","" };

	/**
	 * Maps the lower-cased key from buildCacheKey to an opened connection.
	 */
	private Hashtable<String, SessionOptions> connectionCache = new Hashtable<String, SessionOptions>();
	protected ConnectionView config;

	public DataAccessPool(ConnectionView conf) {
		config = conf;
	}

	/**
	 * The key is built before createConnection rewrites props, so it reflects the original
	 * connection string. When create or open throws, nothing is cached and the next call tries
	 * again.
	 */
	public SessionOptions getConnection(String cls, Hashtable props) throws Exception {
		String k = buildCacheKey(cls, props);
		synchronized (connectionCache) {
			if (connectionCache.containsKey(k))
				return (connectionCache.get(k));
			SessionOptions op = createConnection(cls, props);
			op.open();
			connectionCache.put(k, op);
			return (op);
		}
	}

	public SessionOptions createConnection(String cls, Hashtable props) {
		AbstractDbDataAccess p = null;
		String driverOption = null;

		String connStr = (String) props.get("connectionstring");
		if (StringUtil.startsWith(connStr, "pooling://", true)) {
			driverOption = cls;

			int ind = connStr.indexOf("/", "pooling://".length());
			if (ind > -1) {
				cls = connStr.substring("pooling://".length(), ind);
				connStr = connStr.substring(ind + 1);
			} else
				cls = connStr.substring("pooling://".length());
			props.put("connectionstring", connStr);
		}
		ResultSetContext connectionConfig = new ResultSetContext(props, config);
		if (SqliteDatabase.isSqliteDriver(cls))
			p = new SqliteDatabase(connectionConfig);
		else if (OracleDatabase.isOracleDriver(cls)) {
			// Defaults storesuppercaseidentifiers to "true" without replacing a given value, and
			// rebuilds the context so the default is seen.
			if (!props.containsKey("storesuppercaseidentifiers")) {
				props.put("storesuppercaseidentifiers", "true");
				connectionConfig = new ResultSetContext(props, config);
			}
			p = new OracleDatabase(connectionConfig, cls);
		} else if (MariaDbDataAccess.isMariaDbDriver(cls))
			p = new MariaDbDataAccess(connectionConfig);
		else if (SingleStoreDialect.isSingleStoreDriver(cls))
			p = new SingleStoreDialect(connectionConfig);
		else if (PostgreSqlDatabase.isPostgreSqlDriver(cls))
			p = new PostgreSqlDatabase(connectionConfig);
		else if (RedshiftMetaData.isRedshiftDriver(cls))
			p = new RedshiftMetaData(connectionConfig);
		else if (VerticaMetaData.acceptsUrl(cls))
			p = new VerticaMetaData(connectionConfig);
		else if (UnmatchedDriverDialect.accepts(cls))
			p = new UnmatchedDriverDialect(connectionConfig);
		else if (SqlAnywhereDatabaseMetaData.isSqlAnywhereDriver(cls))
			p = new SqlAnywhereDatabaseMetaData(connectionConfig);
		else if (UnmatchedDriverDialect.accepts(cls))
			p = new UnmatchedDriverDialect(connectionConfig);
		else if (SyncCouchbaseDatabase.isSyncCouchbaseDriver(cls))
			p = new SyncCouchbaseDatabase(connectionConfig);
		else if (MariaDbDialect.isMariaDbDriver(cls))
			p = new MariaDbDialect(connectionConfig);
		else if (MySQLDataContext.isMySqlUrl(cls))
			p = new MySQLDataContext(connectionConfig);
		else if (SybaseDatabase.isSybaseDriver(cls))
			p = new SybaseDatabase(connectionConfig);
		else if (StringUtil.equalsIgnoreCaseDefault(cls, "cdata.jdbc.snowflake.SnowflakeDriver"))
			p = new TempTableDialect(connectionConfig);
		else if (AvroDialect.isAvroDriver(cls))
			p = new AvroDialect(connectionConfig);
		else if (OracleOciDataAccess.isOracleOciDriver(cls))
			p = new OracleOciDataAccess(connectionConfig);
		else if (ApacheKafkaDialect.parseList(cls))
			p = new ApacheKafkaDialect(connectionConfig);
		else if (AccessDatabase.isOdbcDriver(cls))
			p = new AccessDatabase(connectionConfig);
		else if (Dynamics365Connection.parseList(cls))
			p = new Dynamics365Connection(connectionConfig);
		else if (CdsDriver.parseList(cls))
			p = new CdsDriver(connectionConfig);
		else if (BigQueryDialect.parseList(cls))
			p = new BigQueryDialect(connectionConfig);
		else if (UnmatchedDriverDialect.accepts(cls))
			p = new UnmatchedDriverDialect(connectionConfig);
		else if (DerbyDatabase.acceptsUrl(cls))
			p = new DerbyDatabase(connectionConfig);
		else if (UnmatchedDriverDialect.accepts(cls))
			p = new UnmatchedDriverDialect(connectionConfig);
		else if (DynamicsCrmDialect.parseList(cls))
			p = new DynamicsCrmDialect(connectionConfig);
		else if (SapHanaDriver.parseList(cls))
			p = new SapHanaDriver(connectionConfig);
		else if (AlloyDbDriverProvider.isAlloyDbDriver(cls))
			p = new AlloyDbDriverProvider(connectionConfig);
		else if (UnmatchedDriverDialect.accepts(cls))
			p = new UnmatchedDriverDialect(connectionConfig);
		else if (SqlServerDriver.parseList(cls))
			p = new SqlServerDriver(connectionConfig);
		else if (DatabricksDatabase.parseList(cls))
			p = new DatabricksDatabase(connectionConfig);
		else if (ParquetDialect.parseList(cls))
			p = new ParquetDialect(connectionConfig);
		else if (UnmatchedDriverDialect.accepts(cls))
			p = new UnmatchedDriverDialect(connectionConfig);
		else if (TeradataDialect.parseList(cls))
			p = new TeradataDialect(connectionConfig);
		else if (SalesforceDataTypes.parseList(cls))
			p = new SalesforceDataTypes(connectionConfig);
		else if (UnmatchedDriverDialect.accepts(cls))
			p = new UnmatchedDriverDialect(connectionConfig);
		else if (SageIntacctConnector.parseList(cls))
			p = new SageIntacctConnector(connectionConfig);
		else if (UnmatchedDriverDialect.accepts(cls))
			p = new UnmatchedDriverDialect(connectionConfig);
  	    else if (cls.startsWith(""))
			p = new TempTableDialect(connectionConfig);
        else if(CsvDataSource.accepts(cls))
            p = new CsvDataSource(connectionConfig, props);		
		else if (TestDataAccess.isTestName(cls))
			p = TestDataAccess.forConnection(connectionConfig);
		else
			p = new StandardDriver(connectionConfig);

		// The driver option is set only in the pooling case.
		if (driverOption != null)
			p.setDriverOption(driverOption);

		return (p);
	}

	public void closeAll() throws Exception {
		synchronized (connectionCache) {
			for (Enumeration e = connectionCache.keys(); e.hasMoreElements();) {
				String k = (String) e.nextElement();
				ProviderConnection cc = connectionCache.get(k);
				// Failures are ignored, so one bad connection does not stop the rest from closing,
				// and the cache is cleared anyway.
				try {
					cc.closeConnection();
				} catch (Exception ex) {
				}
			}
			connectionCache.clear();
		}
	}

	/**
	 * Class name, then ";", then key='value'; pairs in sorted key order, all lower-cased. For
	 * example, "A" with {user=u, connectionstring=c} gives "a;connectionstring='c';user='u';".
	 * Sorting makes insertion order irrelevant, and lower-casing merges keys that differ only in
	 * case. A value that is not a String throws ClassCastException.
	 */
	private static String buildCacheKey(String cn, Hashtable props) {
		StringBuilder sb = new StringBuilder();
		if (!StringUtil.isEmpty(cn))
			sb.append(cn);

		StringBuilder sb2 = new StringBuilder();
		if (props != null) {
			List<String> keys = new ArrayList<String>();
			for (Enumeration e = props.keys(); e.hasMoreElements();)
				keys.add((String) e.nextElement());
			for (String key : StringUtil.sortArray(keys.toArray(new String[keys.size()]))) {
				sb2.append(key).append("='").append((String) props.get(key)).append("';");
			}
		}

		if (sb2.length() > 0) {
			if (sb.length() > 0)
				sb.append(";");
			sb.append(sb2.toString());
		}

		return (StringUtil.toLowerCaseInvariant(sb.toString()));
	}
}
