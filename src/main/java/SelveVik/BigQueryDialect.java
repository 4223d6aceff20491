/*
 * Adapts StandardDriver to one database: it reports a fixed database name, recognizes that
 * database by name or driver class in parseList, and turns batch support on once the connection is
 * open. Column lists pass through a filter that drops columns whose names begin with any of five
 * listed prefixes, and plan forces non-indexed writes with a default page offset before delegating
 * to the base class. Temporary tables are created as structural copies of an original table
 * through a NativeQuery statement, optionally after dropping an existing one. createDataTypes
 * builds a fixed type catalogue and adds UUID only when the connection's JDBC metadata lists it.
 */
package SelveVik;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.sql.Types;

public class BigQueryDialect extends StandardDriver
{
	/**
	 * Hands the connection settings to StandardDriver unchanged; this class declares no fields of
	 * its own.
	 */
	public BigQueryDialect(ConnectionView connSettings)
	{
		super(connSettings);

	}

	@Override
	public String getDbName()
	{
		// Fixed identifier, returned whatever the connection settings hold.
		return "GoogleBigQuery";
	}


	/**
	 * The base open runs first and getBatchManager only afterwards, so a failure in the base open
	 * throws before capabilities is touched.
	 */
	@Override
	protected void openConnection(boolean connectToDefaultDatabase) throws Exception
	{
		super.openConnection(connectToDefaultDatabase);
		getBatchManager();
	}

	/**
	 * Returns true only for a non-empty value that StringUtil.equalsIgnoreCaseDefault matches
	 * against either the database name or the full driver class name; an empty value returns false
	 * without any comparison, and any other text, such as part of the driver name, also gives
	 * false.
	 */
	public static boolean parseList(String databaseList)
	{
		return !StringUtil.isEmpty(databaseList) && (StringUtil.equalsIgnoreCaseDefault(databaseList, "googlebigquery")
				|| StringUtil.equalsIgnoreCaseDefault(databaseList, "cdata.jdbc.googlebigquery.GoogleBigQueryDriver"));
	}

	/**
	 * Replaces the inherited capabilities with the object from getSettings() and sets its
	 * supportsBatch flag, so batch support is reported whatever that object held before.
	 */
	private void getBatchManager()
	{
		capabilities = getSettings();
		capabilities.supportsBatch = true;
	}

	/**
	 * Returns a HeaderFilter given the five names below as excluded prefixes; adding another
	 * excluded prefix only means extending the array.
	 */
	@Override
	public ThrowingConsumer getColumnFilter()
	{
	    String[] names = {"_PARTITION","_TABLE_","_ROW_TIMESTAMP", "__ROOT__","_COLIDENTIFIER"};
		HeaderFilter headFilter = new HeaderFilter();
		headFilter.setExcludedPrefixes(names);
		return headFilter;
	}


	/**
	 * Changes a copy of the options, not the caller's object: indexing is turned off and a
	 * pageOffset of 0 becomes 2, while any other offset, for example 5, is passed on as it is; the
	 * base plan then does the work.
	 */
	@Override
	public UpdateCounts plan(ResultRowCursor parent, TableSource table, CacheWriteOptions options) throws Exception {
		CacheWriteOptions p = options.copy();
		p.indexed = false;
		if (p.pageOffset == 0){
			p.pageOffset = 2;
		}
		return super.plan(parent, table, p);
	}

	/**
	 * Schema, table and name of the requested temp table are normalized and the rebuilt source is
	 * returned instead of the argument, so callers must use the returned value.
	 */
	@Override
	public TableSource createTempTable(TableSource originalTable, TableSource tempTable, boolean createSelectiveHeader, CacheWriteOptions options) throws Exception
	{
		String normalizedTempTableName = normalizeIdentifier(tempTable.getName());
		tempTable = TableSource.builderOf(normalizeIdentifier(tempTable.getSchema()), normalizeIdentifier(tempTable.getTable()),
				normalizedTempTableName).build();
		String fullTempTableName = getFullTableName(tempTable);
		// With createSelectiveHeader set, an existing table of that name is dropped first; a
		// failed drop is only logged at level 2 and creation still goes ahead.
		if (createSelectiveHeader)
		{
			String sql = StringUtil.formatMessage("DROP TABLE IF EXISTS {0}",fullTempTableName);
			SqlStatement qo = new SqlStatement(sql, null, OpType.UNKNOWN);
			try
			{
				execute(new NamedHandle(qo, 1), null, 0);
			}
			catch (Exception e)
			{
				log(2, "Unable to drop the temp table[{0}], error: {1}", fullTempTableName, StringUtil.getMessage(e));
			}

		}

		// Both the original and the temp name must be non-empty; the drop above has already run
		// even when this check then throws.
		if (originalTable != null  && !StringUtil.isEmpty(originalTable.getName()) && tempTable != null && !StringUtil.isEmpty(tempTable.getName()))
		{
			String fullOriginalTableName = getFullTableName(originalTable);
			//create table in BigQuery
			String sql = "SELECT * FROM NativeQuery('CREATE TABLE " + fullTempTableName + " LIKE "+ fullOriginalTableName + "')";
			// CREATE TABLE ... LIKE, wrapped in NativeQuery, gives the temp table the same columns
			// as the original; it copies structure, not rows.
			execute(new NamedHandle( new SqlStatement(sql, null, OpType.CREATE),1), new SqlParameterList(0), 0);
			return tempTable;
		}
		else
		{
			throw new Exception("Lack of the original table name or temp table name.");
		}
	}

	/**
	 * Fifteen fixed entries are added in order, from VARCHAR to DATETIME; the connection's JDBC
	 * type names are then read and UUID is appended only when one of them is UUID. Callers get a
	 * raw Vector of NativeDataType.
	 */
	@Override
	protected Vector createDataTypes() throws SQLException
	{
		Vector result = new Vector();



		NativeDataType cds;
		cds = new NativeDataType();
		cds.typeName = "VARCHAR";
		cds.typeCode = Types.VARCHAR;
		cds.columnSize = Integer.MAX_VALUE;
		// The {0} slot in createFormat lines up with the parameter named in createParams; entries
		// whose createParams is null take no size in their DDL.
		cds.createFormat = "VARCHAR({0})";
		cds.createParams = "length";
		cds.jdbcTypeName = "VARCHAR";
		cds.useSsl = false;
		cds.autoCommit = true;
		cds.maxScale = null;
		cds.minScale = null;
		result.add(cds);

		cds = new NativeDataType();
		cds.typeName = "CHAR";
		cds.typeCode = Types.CHAR;
		cds.columnSize = Integer.MAX_VALUE;
		cds.createFormat = "CHAR({0})";
		cds.createParams = "length";
		cds.jdbcTypeName = "CHAR";
		cds.useSsl = false;
		cds.autoCommit = true;
		cds.maxScale = null;
		cds.minScale = null;
		result.add(cds);

		cds = new NativeDataType();
		cds.typeName = "BIT";
		cds.typeCode = Types.BOOLEAN;
		cds.columnSize = 1;
		cds.createFormat = "BIT";
		cds.createParams = null;
		cds.jdbcTypeName = "BIT";
		cds.useSsl = true;
		cds.autoCommit = true;
		cds.maxScale = null;
		cds.minScale = null;
		result.add(cds);

		cds = new NativeDataType();
		cds.typeName = "BINARY";
		cds.typeCode = Types.BINARY;
		cds.columnSize = Integer.MAX_VALUE;
		cds.createFormat = "BINARY({0})";
		cds.createParams = "length";
		cds.jdbcTypeName = "BINARY";
		cds.useSsl = false;
		cds.autoCommit = true;
		cds.maxScale = null;
		cds.minScale = null;
		result.add(cds);

		cds = new NativeDataType();
		cds.typeName = "VARBINARY";
		cds.typeCode = Types.VARBINARY;
		cds.columnSize = Integer.MAX_VALUE;
		cds.createFormat = "VARBINARY({0})";
		cds.createParams = "length";
		cds.jdbcTypeName = "VARBINARY";
		cds.useSsl = false;
		cds.autoCommit = true;
		cds.maxScale = null;
		cds.minScale = null;
		result.add(cds);

		cds = new NativeDataType();
		cds.typeName = "BIGINT";
		cds.typeCode = Types.BIGINT;
		cds.columnSize = 19;
		cds.createFormat = "BIGINT";
		cds.createParams = null;
		cds.jdbcTypeName = "BIGINT";
		cds.useSsl = true;
		cds.autoCommit = true;
		cds.maxScale = null;
		cds.minScale = null;
		result.add(cds);

		cds = new NativeDataType();
		cds.typeName = "INTEGER";
		cds.typeCode = Types.INTEGER;
		cds.columnSize = 10;
		cds.createFormat = "INTEGER";
		cds.createParams = null;
		cds.jdbcTypeName = "INTEGER";
		cds.useSsl = true;
		cds.autoCommit = true;
		cds.maxScale = null;
		cds.minScale = null;
		result.add(cds);

		cds = new NativeDataType();
		cds.typeName = "SMALLINT";
		cds.typeCode = Types.SMALLINT;
		cds.columnSize = 5;
		cds.createFormat = "SMALLINT";
		cds.createParams = null;
		cds.jdbcTypeName = "SMALLINT";
		cds.useSsl = true;
		cds.autoCommit = true;
		cds.maxScale = null;
		cds.minScale = null;
		result.add(cds);

		cds = new NativeDataType();
		cds.typeName = "FLOAT";
		cds.typeCode = Types.FLOAT;
		cds.columnSize = 24;
		cds.createFormat = "FLOAT";
		cds.createParams = null;
		cds.jdbcTypeName = "FLOAT";
		cds.useSsl = true;
		cds.autoCommit = true;
		cds.maxScale = null;
		cds.minScale = null;
		result.add(cds);

		cds = new NativeDataType();
		cds.typeName = "DOUBLE";
		cds.typeCode = Types.DOUBLE;
		cds.columnSize = 53;
		cds.createFormat = "DOUBLE";
		cds.createParams = null;
		cds.jdbcTypeName = "DOUBLE";
		cds.useSsl = true;
		cds.autoCommit = true;
		cds.maxScale = null;
		cds.minScale = null;
		result.add(cds);

		cds = new NativeDataType();
		cds.typeName = "DECIMAL";
		cds.typeCode = Types.DECIMAL;
		cds.columnSize = 38;
		// The two slots match the two names in createParams; precision and scale default to 38 and
		// 0, and minScale and maxScale give scale the range 0 to 9.
		cds.createFormat = "DECIMAL({0},{1})";
		cds.createParams = "precision, scale";
		cds.jdbcTypeName = "DECIMAL";
		cds.useSsl = true;
		cds.autoCommit = true;
		cds.defaultPrecision = "38";
		cds.defaultScale = "0";
		cds.maxScale = "9";
		cds.minScale = "0";
		result.add(cds);

		cds = new NativeDataType();
		cds.typeName = "DATE";
		cds.typeCode = Types.DATE;
		cds.columnSize = 3;
		cds.createFormat = "DATE";
		cds.createParams = null;
		cds.jdbcTypeName = "DATE";
		cds.useSsl = true;
		cds.autoCommit = true;
		cds.maxScale = null;
		cds.minScale = null;
		result.add(cds);

		cds = new NativeDataType();
		cds.typeName = "TIME";
		cds.typeCode = Types.TIME;
		cds.columnSize = 5;
		cds.createFormat = "TIME";
		cds.createParams = null;
		cds.jdbcTypeName = "TIME";
		cds.useSsl = true;
		cds.autoCommit = true;
		cds.maxScale = null;
		cds.minScale = null;
		result.add(cds);

		cds = new NativeDataType();
		cds.typeName = "TIMESTAMP";
		// TIMESTAMP also sets reportedTypeCode, unlike the other entries, and maps to a TIMESTAMP_TZ name.
		cds.typeCode = 132184;
		cds.reportedTypeCode = Types.TIMESTAMP;
		cds.columnSize = 8;
		cds.createFormat = "TIMESTAMP";
		cds.createParams = null;
		cds.jdbcTypeName = "TIMESTAMP_TZ";
		cds.useSsl = true;
		cds.autoCommit = true;
		cds.maxScale = null;
		cds.minScale = null;
		result.add(cds);

		cds = new NativeDataType();
		cds.typeName = "DATETIME";
		// DATETIME carries Types.TIMESTAMP as its own typeCode, the value the TIMESTAMP entry only
		// reports, and its jdbcTypeName is plain TIMESTAMP rather than TIMESTAMP_TZ.
		cds.typeCode = Types.TIMESTAMP;
		cds.columnSize = 8;
		cds.createFormat = "DATETIME";
		cds.createParams = null;
		cds.jdbcTypeName = "TIMESTAMP";
		cds.useSsl = true;
		cds.autoCommit = true;
		cds.maxScale = null;
		cds.minScale = null;
		result.add(cds);

		ResultSet rs;
		try
		{
			// If reading type metadata throws, the fifteen fixed entries are returned as they are,
			// so UUID is absent instead of the call failing.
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
				// Names are upper-cased before the check below, so a driver reporting uuid in
				// lower case still matches.
				String typeName = rs.getString("TYPE_NAME").toUpperCase();
				typeList.add(typeName);
			}
		}

		// UUID is the only entry that depends on the connection, and it is appended last, after
		// DATETIME.
		if (typeList.contains("UUID"))
		{
			cds = new NativeDataType();
			cds.typeName = "UUID";
			cds.typeCode = 66647;
			cds.columnSize = 16;
			cds.createFormat = "UUID";
			cds.createParams = null;
			cds.jdbcTypeName = "UUID";
			cds.useSsl = false;
			cds.autoCommit = false;
			cds.maxScale = null;
			cds.minScale = null;
			result.add(cds);
		}
		return result;
	}

}
