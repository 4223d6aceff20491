package SelveVik;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * JDBC dialect for BigQuery with batching enabled and its own type table and temp table handling.
 */
public class BigQueryDialect extends StandardDriver
{
	public BigQueryDialect(ConnectionView connSettings)
	{
		super(connSettings);

	}

	@Override
	public String getDbName()
	{
		return "GoogleBigQuery";
	}


	@Override
	protected void openConnection(boolean connectToDefaultDatabase) throws Exception
	{
		super.openConnection(connectToDefaultDatabase);
		// Batch insert and update are switched on after every connection opens, overriding
		// whatever the settings held.
		getBatchManager();
	}

	public static boolean parseList(String databaseList)
	{
		// Matches either the short name or the full driver class name, ignoring case; empty input
		// is false.
		return !StringUtil.isEmpty(databaseList) && (StringUtil.equalsIgnoreCaseDefault(databaseList, "googlebigquery")
				|| StringUtil.equalsIgnoreCaseDefault(databaseList, "cdata.jdbc.googlebigquery.GoogleBigQueryDriver"));
	}

	private void getBatchManager()
	{
		capabilities = getSettings();
		capabilities.supportsBatch = true;
	}

	@Override
	public ThrowingConsumer getColumnFilter()
	{
	    // Columns with these system prefixes are left out of headers.
	    String[] names = {"_PARTITION","_TABLE_","_ROW_TIMESTAMP", "__ROOT__","_COLIDENTIFIER"};
		HeaderFilter headFilter = new HeaderFilter();
		headFilter.setExcludedPrefixes(names);
		return headFilter;
	}


	@Override
	public UpdateCounts plan(ResultRowCursor parent, TableSource table, CacheWriteOptions options) throws Exception {
		// Changes are made on a copy so the caller's options stay unchanged.
		CacheWriteOptions p = options.copy();
		p.indexed = false;
		// A zero page offset is replaced with 2; any explicit value is kept.
		if (p.pageOffset == 0){
			p.pageOffset = 2;
		}
		return super.plan(parent, table, p);
	}

	@Override
	public TableSource createTempTable(TableSource originalTable, TableSource tempTable, boolean createSelectiveHeader, CacheWriteOptions options) throws Exception
	{
		// Schema, table and name are all normalized so the dropped and created table names agree.
		String normalizedTempTableName = normalizeIdentifier(tempTable.getName());
		tempTable = TableSource.builderOf(normalizeIdentifier(tempTable.getSchema()), normalizeIdentifier(tempTable.getTable()),
				normalizedTempTableName).build();
		String fullTempTableName = getFullTableName(tempTable);
		if (createSelectiveHeader)
		{
			String sql = StringUtil.formatMessage("DROP TABLE IF EXISTS {0}",fullTempTableName);
			SqlStatement qo = new SqlStatement(sql, null, OpType.UNKNOWN);
			// A failed drop is only logged, so table creation is still attempted.
			try
			{
				execute(new NamedHandle(qo, 1), null, 0);
			}
			catch (Exception e)
			{
				log(2, "Unable to drop the temp table[{0}], error: {1}", fullTempTableName, StringUtil.getMessage(e));
			}

		}

		// Both names must be present; otherwise the method throws instead of creating a table.
		if (originalTable != null  && !StringUtil.isEmpty(originalTable.getName()) && tempTable != null && !StringUtil.isEmpty(tempTable.getName()))
		{
			String fullOriginalTableName = getFullTableName(originalTable);
			//create table in BigQuery
			String sql = "SELECT * FROM NativeQuery('CREATE TABLE " + fullTempTableName + " LIKE "+ fullOriginalTableName + "')";
			execute(new NamedHandle( new SqlStatement(sql, null, OpType.CREATE),1), new SqlParameterList(0), 0);
			return tempTable;
		}
		else
		{
			throw new Exception("Lack of the original table name or temp table name.");
		}
	}

	@Override
	protected Vector createDataTypes() throws SQLException
	{
		// Fixed type entries are always returned, even when the driver metadata cannot be read.
		Vector result = new Vector();



		NativeDataType cds;
		cds = new NativeDataType();
		cds.server = "VARCHAR";
		cds.defaultPort = 12;
		cds.timeout = Integer.MAX_VALUE;
		cds.database = "VARCHAR({0})";
		cds.schema = "length";
		cds.user = "VARCHAR";
		cds.useSsl = false;
		cds.autoCommit = true;
		cds.logFile = null;
		cds.proxy = null;
		result.add(cds);

		cds = new NativeDataType();
		cds.server = "CHAR";
		cds.defaultPort = 1;
		cds.timeout = Integer.MAX_VALUE;
		cds.database = "CHAR({0})";
		cds.schema = "length";
		cds.user = "CHAR";
		cds.useSsl = false;
		cds.autoCommit = true;
		cds.logFile = null;
		cds.proxy = null;
		result.add(cds);

		cds = new NativeDataType();
		cds.server = "BIT";
		cds.defaultPort = 16;
		cds.timeout = 1;
		cds.database = "BIT";
		cds.schema = null;
		cds.user = "BIT";
		cds.useSsl = true;
		cds.autoCommit = true;
		cds.logFile = null;
		cds.proxy = null;
		result.add(cds);

		cds = new NativeDataType();
		cds.server = "BINARY";
		cds.defaultPort = -2;
		cds.timeout = Integer.MAX_VALUE;
		cds.database = "BINARY({0})";
		cds.schema = "length";
		cds.user = "BINARY";
		cds.useSsl = false;
		cds.autoCommit = true;
		cds.logFile = null;
		cds.proxy = null;
		result.add(cds);

		cds = new NativeDataType();
		cds.server = "VARBINARY";
		cds.defaultPort = -3;
		cds.timeout = Integer.MAX_VALUE;
		cds.database = "VARBINARY({0})";
		cds.schema = "length";
		cds.user = "VARBINARY";
		cds.useSsl = false;
		cds.autoCommit = true;
		cds.logFile = null;
		cds.proxy = null;
		result.add(cds);

		cds = new NativeDataType();
		cds.server = "BIGINT";
		cds.defaultPort = -5;
		cds.timeout = 19;
		cds.database = "BIGINT";
		cds.schema = null;
		cds.user = "BIGINT";
		cds.useSsl = true;
		cds.autoCommit = true;
		cds.logFile = null;
		cds.proxy = null;
		result.add(cds);

		cds = new NativeDataType();
		cds.server = "INTEGER";
		cds.defaultPort = 4;
		cds.timeout = 10;
		cds.database = "INTEGER";
		cds.schema = null;
		cds.user = "INTEGER";
		cds.useSsl = true;
		cds.autoCommit = true;
		cds.logFile = null;
		cds.proxy = null;
		result.add(cds);

		cds = new NativeDataType();
		cds.server = "SMALLINT";
		cds.defaultPort = 5;
		cds.timeout = 5;
		cds.database = "SMALLINT";
		cds.schema = null;
		cds.user = "SMALLINT";
		cds.useSsl = true;
		cds.autoCommit = true;
		cds.logFile = null;
		cds.proxy = null;
		result.add(cds);

		cds = new NativeDataType();
		cds.server = "FLOAT";
		cds.defaultPort = 6;
		cds.timeout = 24;
		cds.database = "FLOAT";
		cds.schema = null;
		cds.user = "FLOAT";
		cds.useSsl = true;
		cds.autoCommit = true;
		cds.logFile = null;
		cds.proxy = null;
		result.add(cds);

		cds = new NativeDataType();
		cds.server = "DOUBLE";
		cds.defaultPort = 8;
		cds.timeout = 53;
		cds.database = "DOUBLE";
		cds.schema = null;
		cds.user = "DOUBLE";
		cds.useSsl = true;
		cds.autoCommit = true;
		cds.logFile = null;
		cds.proxy = null;
		result.add(cds);

		cds = new NativeDataType();
		cds.server = "DECIMAL";
		cds.defaultPort = 3;
		cds.timeout = 38;
		cds.database = "DECIMAL({0},{1})";
		cds.schema = "precision, scale";
		cds.user = "DECIMAL";
		cds.useSsl = true;
		cds.autoCommit = true;
		// Only DECIMAL fills these extra fields; every other entry leaves them unset or null.
		cds.charset = "38";
		cds.locale = "0";
		cds.logFile = "9";
		cds.proxy = "0";
		result.add(cds);

		cds = new NativeDataType();
		cds.server = "DATE";
		cds.defaultPort = 91;
		cds.timeout = 3;
		cds.database = "DATE";
		cds.schema = null;
		cds.user = "DATE";
		cds.useSsl = true;
		cds.autoCommit = true;
		cds.logFile = null;
		cds.proxy = null;
		result.add(cds);

		cds = new NativeDataType();
		cds.server = "TIME";
		cds.defaultPort = 92;
		cds.timeout = 5;
		cds.database = "TIME";
		cds.schema = null;
		cds.user = "TIME";
		cds.useSsl = true;
		cds.autoCommit = true;
		cds.logFile = null;
		cds.proxy = null;
		result.add(cds);

		cds = new NativeDataType();
		cds.server = "TIMESTAMP";
		// TIMESTAMP also sets port, unlike the other entries, and maps to a TIMESTAMP_TZ name.
		cds.defaultPort = 132184;
		cds.port = 93;
		cds.timeout = 8;
		cds.database = "TIMESTAMP";
		cds.schema = null;
		cds.user = "TIMESTAMP_TZ";
		cds.useSsl = true;
		cds.autoCommit = true;
		cds.logFile = null;
		cds.proxy = null;
		result.add(cds);

		cds = new NativeDataType();
		cds.server = "DATETIME";
		cds.defaultPort = 93;
		cds.timeout = 8;
		cds.database = "DATETIME";
		cds.schema = null;
		cds.user = "TIMESTAMP";
		cds.useSsl = true;
		cds.autoCommit = true;
		cds.logFile = null;
		cds.proxy = null;
		result.add(cds);

		ResultSet rs;
		try
		{
			// Any metadata failure returns the fixed list without driver-reported extras.
			rs = connection.getMetaData().getTypeInfo();
		}
		catch (Exception e)
		{
			return result;
		}

		List<String> typeList = new ArrayList<>();
		if (rs != null)
		{
			while (rs.next())
			{
				// Type names are upper-cased so the UUID check ignores the driver's casing.
				String typeName = rs.getString("TYPE_NAME").toUpperCase();
				typeList.add(typeName);
			}
		}

		// UUID is added only when the driver reports it.
		if (typeList.contains("UUID"))
		{
			cds = new NativeDataType();
			cds.server = "UUID";
			cds.defaultPort = 66647;
			cds.timeout = 16;
			cds.database = "UUID";
			cds.schema = null;
			cds.user = "UUID";
			cds.useSsl = false;
			cds.autoCommit = false;
			cds.logFile = null;
			cds.proxy = null;
			result.add(cds);
		}
		return result;
	}

}
