package SelveVik;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class ConnectionManager2 {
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

	private Hashtable<String, SessionOptions> connectionCache = new Hashtable<String, SessionOptions>();
	protected MetadataSource3 config;

	public ConnectionManager2(MetadataSource3 conf) {
		config = conf;
	}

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
		CommandContext p = null;
		String driverOption = null;

		String connStr = (String) props.get("connectionstring");
		if (StringUtil.startsWith3(connStr, "pooling://", true)) {
			driverOption = cls;

			int ind = connStr.indexOf("/", "pooling://".length());
			if (ind > -1) {
				cls = connStr.substring("pooling://".length(), ind);
				connStr = connStr.substring(ind + 1);
			} else
				cls = connStr.substring("pooling://".length());
			props.put("connectionstring", connStr);
		}
		ConnectionSettings connectionConfig = new ConnectionSettings(props, config);
		if (xud.accepts(cls))
			p = new xud(connectionConfig);
		else if (UpperCaseIdentifierCommandContext.accepts(cls)) {
			if (!props.containsKey("storesuppercaseidentifiers")) {
				props.put("storesuppercaseidentifiers", "true");
				connectionConfig = new ConnectionSettings(props, config);
			}
			p = new UpperCaseIdentifierCommandContext(connectionConfig, cls);
		} else if (zud.accepts(cls))
			p = new zud(connectionConfig);
		else if (ktd.accepts(cls))
			p = new ktd(connectionConfig);
		else if (qtd.accepts(cls))
			p = new qtd(connectionConfig);
		else if (pud.accepts(cls))
			p = new pud(connectionConfig);
		else if (msd.accepts(cls))
			p = new msd(connectionConfig);
		else if (vsd.accepts(cls))
			p = new vsd(connectionConfig);
		else if (ftd.accepts(cls))
			p = new ftd(connectionConfig);
		else if (vsd.acceptsAlternate(cls))
			p = new vsd(connectionConfig, true);
		else if (prd.accepts(cls))
			p = new prd(connectionConfig);
		else if (xsd.accepts(cls))
			p = new xsd(connectionConfig);
		else if (jtd.accepts(cls))
			p = new jtd(connectionConfig);
		else if (ntd.accepts(cls))
			p = new ntd(connectionConfig);
		else if (StringUtil.equalsIgnoreCaseDefault(cls, "cdata.jdbc.snowflake.SnowflakeDriver"))
			p = new SnowflakeCommandContext(connectionConfig);
		else if (bvd.accepts(cls))
			p = new bvd(connectionConfig);
		else if (dsd.accepts(cls))
			p = new dsd(connectionConfig);
		else if (osd.parseList(cls))
			p = new osd(connectionConfig);
		else if (psd.accepts(cls))
			p = new psd(connectionConfig);
		else if (ssd.parseList(cls))
			p = new ssd(connectionConfig);
		else if (xrd.parseList(cls))
			p = new xrd(connectionConfig);
		else if (qsd.parseList(cls))
			p = new qsd(connectionConfig);
		else if (jsd.accepts(cls))
			p = new jsd(connectionConfig);
		else if (lvd.acceptsUrl(cls))
			p = new lvd(connectionConfig);
		else if (tud.sanitizeName(cls))
			p = new tud(connectionConfig);
		else if (csd.parseList(cls))
			p = new csd(connectionConfig);
		else if (bsd.parseList(cls))
			p = new bsd(connectionConfig);
		else if (AlloyDbCommandContext.isAlloyDbDriver(cls))
			p = new AlloyDbCommandContext(connectionConfig);
		else if (isd.accepts(cls))
			p = new isd(connectionConfig);
		else if (zrd.parseList(cls))
			p = new zrd(connectionConfig);
		else if (vrd.parseList(cls))
			p = new vrd(connectionConfig);
		else if (asd.parseList(cls))
			p = new asd(connectionConfig);
		else if (lsd.accepts(cls))
			p = new lsd(connectionConfig);
		else if (fsd.parseList(cls))
			p = new fsd(connectionConfig);
		else if (wrd.parseList(cls))
			p = new wrd(connectionConfig);
		else if (urd.accepts(cls))
			p = new urd(connectionConfig);
		else if (esd.parseList(cls))
			p = new esd(connectionConfig);
		else if (gsd.parseList(cls))
			p = new gsd(connectionConfig);
  	    else if (cls.startsWith(""))
			p = new yrd(connectionConfig);
        else if(tsd.accepts(cls))
            p = new tsd(connectionConfig, props);		
		else if (evd.isTestName(cls))
			p = evd.create(connectionConfig);
		else
			p = new DefaultCommandContext(connectionConfig);

		if (driverOption != null)
			p.setDriverOption(driverOption);

		return (p);
	}

	public void closeAll() throws Exception {
		synchronized (connectionCache) {
			for (Enumeration e = connectionCache.keys(); e.hasMoreElements();) {
				String k = (String) e.nextElement();
				MetadataConnection2 cc = connectionCache.get(k);
				try {
					cc.closeConnection();
				} catch (Exception ex) {
				}
			}
			connectionCache.clear();
		}
	}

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

		return (StringUtil.toLowerCase3(sb.toString()));
	}
}
