/*
 * Adapts the generic database access layer to MySQL. It builds JDBC URLs from option maps, reports
 * capabilities, reads column metadata through queries on sys_tablecolumns and SYS_FOREIGNKEYS, and
 * declares the native type list used for DDL. It also emits MySQL SQL for upserts, table copies,
 * locking and identity lookup. openConnection sets maxNameLength before the base connection opens;
 * truncateTable later applies that cap to table names in the plan, merge and temp-table paths, and
 * it is handed to the nested query rewriter. The rewriter shortens table references and turns
 * INDEXOF calls into INSTR minus one. The server version is read lazily and kept in serverVersion.
 */
package SelveVik;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class MySQLDataContext extends AbstractDbDataAccess {
	/**
	 * Prefixes that stripPrefix removes in the fallback path of parseOptions, before the rest of
	 * the URL is split into server, port and database.
	 */
	private final static String[] urlPrefixes = {"jdbc:mysql:", "jdbc:cdata:mysql:"};
	/**
	 * Returned by getDbName, which also fills the message when a merge is refused; the public
	 * constructor fixes it to "MySQL".
	 */
	private String m_providerName;
	/**
	 * When non-null, createDriver returns this instance and does not load a driver by name.
	 */
	private SqlValue m_driver;
	/**
	 * Static, so one value is shared by every instance; it starts false. It chooses catalog-based
	 * (false) or schema-based (true) filtering in getForeignColumns, and which referenced part
	 * leads the reference text built in buildColumnInfos.
	 */
	private static boolean useSchemaMode = false;
	
	/**
	 * Uses the default provider name and no preset driver, so createDriver falls back to loading
	 * the driver class by name.
	 */
	public MySQLDataContext(ConnectionView metadataSource) {
		this(metadataSource, "MySQL", null);
	}
	
	/**
	 * Lets a subclass supply its own provider name and an already created driver object.
	 */
	protected MySQLDataContext(ConnectionView metaSource, String providerName, SqlValue driver) {
	super(metaSource);

		m_providerName = providerName;
	m_driver = driver;
	}
	
	/**
	 * Builds one MySQL upsert statement. Rows from the source alias B are inserted into the
	 * target, and rows that hit an existing primary or unique key on the target are updated in
	 * place. For columns [id, name] the result is INSERT INTO target(id,name) SELECT id,name FROM
	 * source AS B ON DUPLICATE KEY UPDATE id=B.id,name=B.name, with each name quoted by
	 * quoteIdentifier.
	 */
	protected String buildMergeSql(String targetTableName, String sourceTableName, List<String> columns, int[] keyColumnIndices)
		throws Exception
	{
		StringBuilder sbInsert = new StringBuilder();
		StringBuilder sbUpdate = new StringBuilder();
		
		for (int i = 0; i < columns.size(); i++)
		{
			String name = columns.get(i);
			// Both builders grow together, so checking sbUpdate decides the comma for both: every
			// column except the first is preceded by a comma. An empty column list leaves both
			// lists empty inside the SQL.
			if (sbUpdate.length() > 0) {
				sbInsert.append(",");
				sbUpdate.append(",");
			}

			sbInsert.append(quoteIdentifier(name));
			sbUpdate.append(quoteIdentifier(name)).append("=").append("B.").append(quoteIdentifier(name));
		}

		return "INSERT INTO " + targetTableName + "(" + sbInsert + ") SELECT " + sbInsert.toString()
			+ " FROM " + sourceTableName + " AS B ON DUPLICATE KEY UPDATE " + sbUpdate.toString();
	}

	

	@Override
	public DataAccessCapabilities getSettings()
	{
		// The result is stored in the inherited capabilities field before the MySQL values are
		// applied, so later reads of that field see the overridden flags, not only the returned
		// object.
		capabilities = super.getSettings();
		capabilities.singleCatalog = false;
		// The database and server options are the ones listed as identifying this kind of
		// connection.
		capabilities.keyProperties = new String[] {"database", "server"};
		capabilities.transactional = true;
		capabilities.supportsTemporaryTables = true;
		capabilities.supportsUpsert = true;
		capabilities.mode = DataAccessCapabilities.MODE_0;
		capabilities.supportsBatch = true;
		capabilities.logParameters = false;
		return capabilities;
	}
	
	@Override
	protected String[] getCatalogSchemaNames()
		throws Exception {
		return queryCatalogSchemaNames();
	}

	@Override
	public CatalogEntry[] getCatalogs() throws Exception {
		// Makes sure the connection exists before its JDBC DatabaseMetaData is used; the catalog
		// rows are then read by the shared readCatalogs helper.
		ensureConnected();

		logMessage("Invoking getCatalogs()", 5);

		ResultSetReader resultSet = new ResultSetReader(connection.getMetaData().getCatalogs());
		return readCatalogs(resultSet);
	}

	@Override
	public NameList[] getSchemas(String catalog)
		throws Exception {
		ensureConnected();

		logMessage(StringUtil.formatMessage("Invoking getSchemas({0})", catalog), 5);

		return super.getSchemas(catalog);
	}

	/**
	 * Reads column metadata from sys_tablecolumns with a parameterized query and turns the rows
	 * into ColumnDescriptor objects through buildColumnInfos. Any exception, including a failure
	 * inside buildColumnInfos, is rethrown as CodedException2 that carries the original message.
	 */
	@Override
	public ColumnDescriptor[] getColumns(String catalog, String schema, String table, String column)
		throws Exception	{
		ensureConnected();
		logMessage(StringUtil.formatMessage("Invoking getColumns({0}, {1}, {2})", catalog, schema, table),
				2);

		try {
			StringBuilder sbWhere = new StringBuilder();
			SqlParameterList params = new SqlParameterList();
			
			// The first non-null filter opens the WHERE clause and later ones are joined with AND.
			// With catalog, schema and table all null the query reads every row of
			// sys_tablecolumns.
			if (catalog != null) {
				sbWhere.append(" WHERE ").append(" CatalogName = ?");
				params.add(new SqlParameter("catalog", catalog));
			}

			if (schema != null) {
				if (sbWhere.length() == 0)
					sbWhere.append(" WHERE ");
				else
					sbWhere.append(" AND ");
				sbWhere.append(" SchemaName = ?");
				params.add(new SqlParameter("schema", schema));
			}

			if (table != null) {
				// The table filter is cut to maxNameLength, the same cap createTempTable and the
				// merge paths apply, so lookups find tables stored under their shortened names.
				table = truncateName(table, maxNameLength);
				if (sbWhere.length() == 0)
					sbWhere.append(" WHERE ");
				else
					sbWhere.append(" AND ");
				sbWhere.append(" TableName = ?");
				params.add(new SqlParameter("table", table));
			}

			// The SELECT prefix is inserted at position 0 only after the optional WHERE text is
			// built, which lets the filters be assembled conditionally first.
			sbWhere.insert(0, "SELECT * FROM sys_tablecolumns");

			ResultSetReader resultSet = null;
			ForeignColumnName[] foreignColumns = null;
			try {
				// The foreign-key query is extra work that runs only when the logger level has bit
				// 2 set and a table name is given; otherwise foreignColumns stays null and no
				// referenced-column text is produced.
				if ((getLogger().getLevel() & 2) > 0 && !StringUtil.isEmpty(table)) {
					foreignColumns = getForeignColumns(catalog, schema, table);
				}
				resultSet = executeSimpleQuery(sbWhere.toString(), params);

				return buildColumnInfos(resultSet, foreignColumns);
			} finally {
				if (resultSet != null)
					resultSet.close();
			}
		} catch (Exception ex) {
			throw new CodedException2("MySQLDataContext", CodedException.messageOf(ex));
		}
	}
	
	
	@Override
	public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table)
		throws Exception	{
		ensureConnected();

		logMessage(StringUtil.formatMessage("Invoking getPrimaryKeys({0}, {1}, {2})", catalog, schema, table),
			5);
		
		return super.getPrimaryKeys(catalog, schema, table);
	}
	
	@Override
	public ForeignKeyInfo[] getForeignKeys(String primaryCatalog, String primarySchema, String primaryTable,
		int foreignType)
		throws Exception	{
		ensureConnected();

		logMessage(
			StringUtil.formatMessage("Invoking getForeignKeys({0}, {1}, {2}, {3})", primaryCatalog, primarySchema, primaryTable,
				foreignType + ""), 5);

		return super.getForeignKeys(primaryCatalog, primarySchema, primaryTable, foreignType);
	}
	
	@Override
	public UpdateCounts plan(ResultRowCursor transaction, TableSource plan, CacheWriteOptions options)
		throws Exception {
		// The base class receives the plan with its table name cut to maxNameLength, and the
		// result of options.copy() in place of the caller's options object.
		CacheWriteOptions clone = options.copy();

		return super.plan(transaction, truncateTable(plan, maxNameLength), clone);
	}

	@Override
		public void mergeTable(TableSource sourceTable, TableSource targetTable, CacheWriteOptions options)
		throws Exception
	{
		// Refuses before any metadata query or SQL is run, reporting the provider name from
		// getDbName.
		if (!supportsMerge())
		{
			throw new TextException(DataAccessMessages.format("The merge operation is not supported in {0} data base.", new Object[] {getDbName()}));
		}
 
		// Each name part of the target is normalized, and the parts are then passed positionally
		// to getColumns as its catalog, schema and table filters.
		TableSource table = TableSource.builderOf(normalizeIdentifier(targetTable.getSchema()), normalizeIdentifier(targetTable.getTable()), normalizeIdentifier(targetTable.getName())).build();

		ColumnDescriptor[] otherColumns = getColumns(table.getSchema(), table.getTable(), table.getName(), null);

		List<String> columnNames = new ArrayList<String>();
	List<Integer> keyColumnIndices = new ArrayList<Integer>();
		// Every column name is collected in the order getColumns returns it, and the positions
		// that DbUtils.isKeyColumn accepts for these options are recorded.
		for (int i = 0, l = otherColumns.length; i < l; i++) {
			ColumnDescriptor column = otherColumns[i];
			columnNames.add(column.getColumnName());
			// Key positions are collected from the column order returned by getColumns.
			if (DbUtils.isKeyColumn(column, options)){
				keyColumnIndices.add(i);
			}
				
		}

	// Unboxes the recorded key positions into the int array that buildMergeSql takes.
	int[] iKeyColumns = new int[keyColumnIndices.size()];
	for (int i = 0, m = iKeyColumns.length; i < m; i++)
	{
		iKeyColumns[i] = keyColumnIndices.get(i).intValue();
	}

		// Both names are shortened before getFullTableName so the SQL refers to the tables under
		// the capped names they were created with.
		String targetTableName = getFullTableName(truncateTable(targetTable, maxNameLength));
		String sourceTableName = getFullTableName(truncateTable(sourceTable, maxNameLength));

		String sql = buildMergeSql(targetTableName, sourceTableName, columnNames, iKeyColumns);

		NamedHandle statement = new NamedHandle(new SqlStatement(sql, null, OpType.UNKNOWN), 1);

		// Runs the upsert with no parameter list, as a single statement.
		this.execute(statement, null, 0);
	}
	
	@Override
	public String getTemporaryKeyword(boolean temp)
		throws Exception	{
		// Yields an empty string, not null, for a non-temporary table, so callers can concatenate
		// the result directly.
		return temp ? "TEMPORARY" : "";
	}
	
	/**
	 * Emits the same INSERT ... SELECT ... ON DUPLICATE KEY UPDATE text as buildMergeSql, but
	 * takes the column list from selectColumns. Both table names are cut to maxNameLength first.
	 */
	@Override
	public void mergeTableWithColumns(TableSource sourceTable, TableSource targetTable, ColumnDescriptor[] selectColumns,
										 ColumnDescriptor[] filterColumns,CacheWriteOptions options)throws Exception
	
	{
 
		String sourceTableName = getFullTableName(truncateTable(sourceTable, maxNameLength));
		String targetTableName = getFullTableName(truncateTable(targetTable, maxNameLength));
	
		StringBuilder sbInsert = new StringBuilder();
		StringBuilder sbUpdate = new StringBuilder();
	
		// An empty selectColumns array leaves the column and assignment lists empty; the first
		// column gets no leading comma.
		for (int i = 0; i < selectColumns.length; i++)
		{
			String name = selectColumns[i].getColumnName();

			if (sbUpdate.length() > 0) {
				sbInsert.append(",");
				sbUpdate.append(",");
			}

			sbInsert.append(quoteIdentifier(name));
			sbUpdate.append(quoteIdentifier(name)).append("=").append("B.").append(quoteIdentifier(name));
		}

		String sql = "INSERT INTO " + targetTableName + "(" + sbInsert + ") SELECT " + sbInsert.toString()
				+ " FROM " + sourceTableName + " AS B ON DUPLICATE KEY UPDATE " + sbUpdate.toString();

		NamedHandle statement = new NamedHandle(new SqlStatement(sql, null, OpType.UNKNOWN), 1);

		this.execute(statement, null, 0);
	}
	
	/**
	 * Creates a copy of the source table's structure under the temp table name and returns the
	 * name actually used. That name is truncated first and then normalized part by part, so
	 * callers must use the returned TableSource, not the one they passed in.
	 */
	@Override
	public TableSource createTempTable(TableSource sourceTable, TableSource tempTable, boolean isPermanent,
			CacheWriteOptions options) throws Exception {
		tempTable = truncateTable(tempTable, maxNameLength);
		tempTable = TableSource.builderOf(normalizeIdentifier(tempTable.getSchema()), normalizeIdentifier(tempTable.getTable()), normalizeIdentifier(tempTable.getName())).build();
		String fullTableName = getFullTableName(tempTable);
		
		String dropTableSql;
		// For a permanent table any existing table of that name is dropped first, because CREATE
		// TABLE in MySQL fails when the table already exists; otherwise no drop is issued.
		if (isPermanent)
		{
			dropTableSql = "DROP TABLE IF EXISTS " + fullTableName;
			NamedHandle statement = new NamedHandle(new SqlStatement(dropTableSql, null, OpType.UNKNOWN), 1);

			this.execute(statement, null, 0);
		}
		// CREATE TABLE ... LIKE copies the column definitions and indexes of the source table in
		// MySQL; the source name is used as given, without truncation.
		String createTableSql = "CREATE TABLE " + fullTableName + " LIKE " + getFullTableName(sourceTable);
		NamedHandle createTableStatement = new NamedHandle(new SqlStatement(createTableSql, null, OpType.CREATE), 1);

		this.execute(createTableStatement, new SqlParameterList(0), 0);
		
		
		return tempTable;
	}
	

	@Override
	public void lockTables(List<TableSource> tablesToLock, int lockMode) throws Exception {
		// A null or empty list is a no-op and sends no SQL.
		if (tablesToLock == null || tablesToLock.size() == 0)
			return;

		StringBuilder sbSql = null;
		String secondPart;
		// Bit 1 selects READ and bit 2 selects WRITE; when both are set READ wins. When neither
		// bit is set, the exception is thrown before any SQL is built. Every table in the list
		// gets the same mode.
		if ((lockMode & 1) != 0)
			secondPart = "READ";
		else if ((lockMode & 2) != 0)
			secondPart = "WRITE";
		else
			throw new CodedException2("MySQLDataAccess", "The lockType is not supported.");

        // For tables [orders, items] with lockMode 2 this builds LOCK TABLES orders WRITE,items
        // WRITE, with each plain name quoted by identifierCaseRules.
        for (int i = 0; i < tablesToLock.size(); i++) {
			if (sbSql == null) {
				sbSql = new StringBuilder();
				sbSql.append("LOCK TABLES ");
			}
			TableSource table = tablesToLock.get(i);
			sbSql.append(identifierCaseRules.quoteName(table.toPlainName())).append(" ").append(secondPart);

			if (i != tablesToLock.size() - 1)
				sbSql.append(",");
		}

		if (sbSql != null)
			this.executeWithOptions(new NamedHandle(SqlStatement.parse(sbSql.toString()), 1), null,
				0, this.queryTimeout, true);
	}
	
	@Override
	public void unlockTables() throws Exception
	{
		// In MySQL, UNLOCK TABLES releases every table lock the session holds, not only the locks
		// taken by the last lockTables call.
		SqlStatement statement = new SqlStatement("UNLOCK TABLES", null, OpType.UNKNOWN);
		this.executeWithOptions(new NamedHandle(statement, 1), null,
			0, this.queryTimeout, true);
	}

	@Override
	protected void openConnection(boolean pooled)
		throws Exception {
		// Reads the tablenamemaxsize driver option, with 64 as the fallback argument to parseInt.
		// Values above 64, and -1, become 64; MySQL limits identifiers to 64 characters. Other
		// values such as 30 pass through unchanged.
		String s = getDriverOption("tablenamemaxsize");
		maxNameLength = StringUtil.parseInt(s, 64);
		if (maxNameLength > 64 || maxNameLength == -1) {
			maxNameLength = 64;
		}

		// maxNameLength is set before the base class opens the connection, so anything that runs
		// during opening already sees the cap.
		super.openConnection(pooled);
	}

	@Override
	public String getDbName() {
		return m_providerName;
	}

	
	@Override
	protected SqlValue createDriver(String driverName, String connectionString, HashMap<String, String> options) throws Exception {
		// A preset driver wins: driverName, connectionString and options are then not consulted.
		if(m_driver!= null){
			return m_driver;
		}
		
		SqlValue driver = SqlValue.createForName(driverName);
		return driver; 
	}

		/**
		 * Runs SELECT VERSION(), reads the first column as text, splits it on dots and returns the
		 * first two parts as numbers; for "8.0.34" this gives (8, 0). It parses only when
		 * reader.isAfterLast() reports true, and returns null otherwise. Any exception, including
		 * a version string with no dot that leaves tempVers[1] out of range, is logged at level 2
		 * and also gives null.
		 */
		private Pair getBatchManager() throws CodedException2 {
			StatementHandle stat = null;
			ResultRowCursor reader = null;
			try {
				stat = prepareStatement(new NamedHandle(SqlStatement.parse("SELECT VERSION();"), 1));
				reader = fetchRows(stat, null, 0);
				if (reader.isAfterLast()) {
					String version = (String) reader.getObject(0);

					log(5, "Current server version: {0}", version);

					String[] tempVers = StringUtil.split(version, '.');
					return new Pair(StringUtil.toInt(tempVers[0]), StringUtil.toInt(tempVers[1]));
				}
			} catch (Exception ex) {
				log(2, "Getting MySQL version is failed. error: {0}", StringUtil.getMessage(ex));
			} finally {
				// Failures while closing the reader or resetting the statement are swallowed so
				// they cannot replace the result already computed.
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception ex) {
					}
				}
				if (stat != null) {
					try {
						stat.reset();
					} catch (Exception ex) {
					}
				}
			}

			return null;
		}
		
		@Override
		public Pair getServerVersion()throws Exception {
			// Only a non-null result is cached. A failed lookup leaves serverVersion null, so the
			// next call queries the server again.
			if (serverVersion == null) {
				serverVersion = getBatchManager();
			}
			
				return serverVersion;		
		}
	
		@Override
		protected SchemaQualifyingRewriter createQueryProcessor() {
		// maxNameLength is passed as the rewriter's second argument, which the rewriter stores as
		// versionCode and uses as the length for truncating table names.
		return new MySQLQueryRewriter(this, maxNameLength, false, true);
	}

	
	@Override
	protected String readTableCatalog(ResultSetReader resultSet)
		throws Exception {	
		return resultSet.getString("TABLE_CATALOG");
	}


	@Override
	protected String buildConnectionString(HashMap<String, String> options)
		throws Exception {
		StringBuffer buffer = new StringBuffer();

		String s = options.get("server");
		// The server is checked before the port, so when both are missing the server error is the
		// one reported.
		if (s != null && s.length() > 0) {
			buffer.append("jdbc:mysql://").append(s).append(":");

			s = options.get("port");
			if (s != null && s.length() > 0) {
				buffer.append(s).append("/");

				s = options.get("database");
				if (s != null && s.length() > 0) {
					buffer.append(s);
				}
				buffer.append("?");

				s = options.get("user");
				if (s != null && s.length() > 0) {
					buffer.append("user=").append(s).append("&");
				}

				s = options.get("password");
				if (s != null && s.length() > 0) {
					buffer.append("password=").append(s);
				}

				return buffer.toString();
			} else {
				throw new CodedException2("MySQL", "To connect please provide a value for port.");
			}
		} else {
			throw new CodedException2("MySQL", "You must provide a server to connect.");
		}
	}
	
	@Override
	protected String buildIdentityValueSql(String schema, String database, String table, String identityColumnName)
		throws Exception	{
		// MySQL's LAST_INSERT_ID() is kept per connection, so this query must run on the same
		// connection as the insert it reads from.
		String template = "SELECT LAST_INSERT_ID() AS `{0}`";
		return StringUtil.formatMessage(template, schema);
	}
	
	@Override
	public Object convertValue(Object value, int type, int length)
		throws Exception	{
		// Only a DateTime tagged 1 that is bound to a DATE column is turned into java.sql.Date
		// from its epoch milliseconds; every other value and target type goes to the base
		// conversion.
		if (value instanceof DateTime) {
			DateTime dt = (DateTime) value;
			if (type == Types.DATE && dt.getTag() == 1) {
				return new java.sql.Date(dt.getUnixMillis());
			}
		}

		return super.convertValue(value, type, length);
	}
	
	@Override
	protected int mapDataType(int type) {
		// BLOB is returned directly and skips the base mapping. The BIT branch applies only to
		// callers that reach mapDataType with BIT, because describeColumns and buildColumnInfos
		// handle BIT before calling it.
		if (type == Types.BLOB)
			return Types.BLOB;

		if (type == Types.BIT)
			return Types.BIGINT;

		return super.mapDataType(type);
	}
	
	@Override
	protected Object readValue(ResultSet reader, int index, int sourceType)
		throws Exception{

		// index is zero-based while JDBC columns start at 1, hence index + 1 in each read.
		if (sourceType == Types.LONGVARBINARY)
			return reader.getBinaryStream(index + 1);

		if (sourceType == Types.LONGVARCHAR)
			return reader.getString(index + 1);

		if (sourceType == Types.TIMESTAMP) {
			java.sql.Timestamp timestamp = reader.getTimestamp(index + 1);
			// When storeGmtDateTime is set, non-null timestamps are converted with toUtcTimestamp
			// and a SQL NULL stays null; otherwise the driver's value is returned unchanged.
			if (storeGmtDateTime) {
				if (timestamp != null)
					return toUtcTimestamp(timestamp);
				else
					return null;
			} else
				return timestamp;
		}

		return super.readValue(reader, index, sourceType);
	}
	
	@Override
	protected Vector createDataTypes() {
		Vector dataTypes = new Vector();

		NativeDataType dataType = new NativeDataType();
		dataType.typeName = "VARCHAR";
		dataType.typeCode = Types.VARCHAR;
		dataType.columnSize= 255;
		dataType.createFormat = "VARCHAR({0})";
		dataType.createParams = "length";
		dataType.jdbcTypeName = "VARCHAR";
		dataType.useSsl = false;
			dataType.autoCommit = true;
		dataType.maxScale = null;
		dataType.minScale = null;
		dataTypes.add(dataType);

		dataType = new NativeDataType();
		dataType.typeName = "LONGTEXT";
		dataType.typeCode = Types.VARCHAR;
		dataType.columnSize= Integer.MAX_VALUE;
		dataType.createFormat = "LONGTEXT";
		dataType.createParams = null;
		dataType.jdbcTypeName = "VARCHAR";
		dataType.useSsl = true;
		dataType.autoCommit = true;
		dataType.maxScale = null;
		dataType.minScale = null;
		dataTypes.add(dataType);

		dataType = new NativeDataType();
		dataType.typeName = "CHAR";
		dataType.typeCode = Types.CHAR;
		dataType.columnSize= 255;
		dataType.createFormat = "CHAR({0})";
		dataType.createParams  = "length";
		dataType.jdbcTypeName = "CHAR";
		dataType.useSsl = false;
		dataType.autoCommit = true;
		dataType.maxScale = null;
		dataType.minScale = null;
		dataTypes.add(dataType);

		// This second LONGTEXT entry is stored under the CHAR code but reports VARCHAR, so a wide
		// CHAR request maps to LONGTEXT.
		dataType = new NativeDataType();
		dataType.typeName = "LONGTEXT";
		dataType.reportedTypeCode = Types.VARCHAR;
		dataType.typeCode = Types.CHAR;
		dataType.columnSize= Integer.MAX_VALUE;
		dataType.createFormat = "LONGTEXT";
		dataType.createParams = null;
		dataType.jdbcTypeName = "CHAR";
		dataType.useSsl = true;
		dataType.autoCommit = true;
		dataType.maxScale = null;
		dataType.minScale = null;
		dataTypes.add(dataType);

		dataType = new NativeDataType();
		dataType.typeName = "JSON";
		// The same code that withDefault returns for type names equal to JSON.
		dataType.reportedTypeCode = 65538;
		dataType.typeCode = 65538;
		dataType.columnSize= Integer.MAX_VALUE;
		dataType.createFormat = "JSON";
		dataType.createParams = null;
		dataType.jdbcTypeName = "JSON";
		dataType.useSsl = true;
		dataType.autoCommit = true;
		dataType.maxScale = null;
		dataType.minScale = null;
		dataTypes.add(dataType);

		dataType = new NativeDataType();
		dataType.typeName = "BIT";
		dataType.typeCode = Types.BOOLEAN;
		dataType.columnSize= 5;
		dataType.createFormat = "BIT";
		dataType.createParams = null;
		dataType.jdbcTypeName = "BIT";
		dataType.useSsl = true;
		dataType.autoCommit = true;
		dataType.maxScale = null;
		dataType.minScale = null;
		dataTypes.add(dataType);

		dataType = new NativeDataType();
		dataType.typeName = "BINARY";
		dataType.typeCode = Types.BINARY;
		dataType.reportedTypeCode = Types.BINARY;
		dataType.columnSize= 255;
		dataType.createFormat = "BINARY({0})";
		dataType.createParams = "length";
		dataType.jdbcTypeName = "BINARY";
		dataType.useSsl = false;
		dataType.autoCommit = true;
		dataType.maxScale = null;
		dataType.minScale = null;
		dataTypes.add(dataType);

		dataType = new NativeDataType();
		dataType.typeName = "LONGBLOB";
		dataType.typeCode = Types.BINARY;
		dataType.reportedTypeCode = Types.VARBINARY;
		dataType.columnSize= Integer.MAX_VALUE;
		dataType.createFormat = "LONGBLOB";
		dataType.createParams = null;
		dataType.jdbcTypeName = "VARBINARY";
		dataType.useSsl = false;
		dataType.autoCommit = true;
		dataType.maxScale = null;
		dataType.minScale = null;
		dataTypes.add(dataType);

		dataType = new NativeDataType();
		dataType.typeName = "LONGBLOB";
		dataType.typeCode = Types.VARBINARY;
		dataType.columnSize= Integer.MAX_VALUE;
		dataType.createFormat = "LONGBLOB";
		dataType.createParams = null;
		dataType.jdbcTypeName = "VARBINARY";
		dataType.useSsl = true;
		dataType.autoCommit = true;
		dataType.maxScale = null;
		dataType.minScale = null;
		dataTypes.add(dataType);

		dataType = new NativeDataType();
		dataType.typeName = "BIGINT";
		dataType.typeCode = Types.BIGINT;
		dataType.columnSize= 19;
		dataType.createFormat = "BIGINT";
		dataType.createParams = null;
		dataType.jdbcTypeName = "BIGINT";
		dataType.useSsl = true;
		dataType.autoCommit = true;
		dataType.maxScale = null;
		dataType.minScale = null;
		dataTypes.add(dataType);

		dataType = new NativeDataType();
		dataType.typeName = "INT";
		dataType.typeCode = Types.INTEGER;
		dataType.columnSize= 10;
		dataType.createFormat = "INT";
		dataType.createParams = null;
		dataType.jdbcTypeName = "INTEGER";
		dataType.useSsl = true;
		dataType.autoCommit = true;
		dataType.maxScale = null;
		dataType.minScale = null;
		dataTypes.add(dataType);

		dataType = new NativeDataType();
		dataType.typeName = "SMALLINT";
		dataType.typeCode = Types.SMALLINT;
		dataType.columnSize= 5;
		dataType.createFormat = "SMALLINT";
		dataType.createParams = null;
		dataType.jdbcTypeName = "SMALLINT";
		dataType.useSsl = true;
		dataType.autoCommit = true;
		dataType.maxScale = null;
		dataType.minScale = null;
		dataTypes.add(dataType);

		dataType = new NativeDataType();
		dataType.typeName = "FLOAT";
		dataType.typeCode = Types.FLOAT;
		dataType.columnSize= 24;
		dataType.createFormat = "FLOAT";
		dataType.createParams = null;
		dataType.jdbcTypeName = "FLOAT";
		dataType.useSsl = true;
		dataType.autoCommit = true;
		dataType.maxScale = null;
		dataType.minScale = null;
		dataTypes.add(dataType);

		dataType = new NativeDataType();
		dataType.typeName = "DOUBLE";
		dataType.typeCode = Types.DOUBLE;
		dataType.columnSize= 53;
		dataType.createFormat = "DOUBLE";
		dataType.createParams = null;
		dataType.jdbcTypeName = "DOUBLE";
		dataType.useSsl = true;
		dataType.autoCommit = true;
		dataType.maxScale = null;
		dataType.minScale = null;
		dataTypes.add(dataType);

		dataType = new NativeDataType();
		dataType.typeName = "DECIMAL";
		dataType.typeCode = Types.DECIMAL;
		// Allows precision up to 65 and scale from 0 to 30, with a default of DECIMAL(65, 1) when
		// none is given.
		dataType.columnSize= 65;
		dataType.createFormat = "DECIMAL({0}, {1})";
		dataType.createParams = "precision, scale";
		dataType.jdbcTypeName = "DECIMAL";
		dataType.useSsl = true;
		dataType.autoCommit = false;
		dataType.maxScale = "30";
		dataType.minScale = "0";
		dataType.defaultPrecision = "65";
		dataType.defaultScale = "1";
		dataTypes.add(dataType);

		dataType = new NativeDataType();
		dataType.typeName = "DATE";
		dataType.typeCode = Types.DATE;
		dataType.columnSize= 3;
		dataType.createFormat = "DATE";
		dataType.createParams = null;
		dataType.jdbcTypeName = "DATE";
		dataType.useSsl = true;
		dataType.autoCommit = true;
		dataType.maxScale = null;
		dataType.minScale = null;
		dataTypes.add(dataType);

		dataType = new NativeDataType();
		dataType.typeName = "TIME";
		dataType.typeCode = Types.TIME;
		dataType.columnSize= 5;
		dataType.createFormat = "TIME";
		dataType.createParams = null;
		dataType.jdbcTypeName = "TIME";
		dataType.useSsl = true;
		dataType.autoCommit = true;
		dataType.maxScale = null;
		dataType.minScale = null;
		dataTypes.add(dataType);

		dataType = new NativeDataType();
		dataType.typeName = "DATETIME";
		dataType.typeCode = Types.TIMESTAMP;
		// In MySQL the DATETIME precision is the number of fractional-second digits, at most 6.
		dataType.columnSize= 6;
		dataType.createFormat = "DATETIME({0})";
		dataType.createParams = "precision";
		dataType.jdbcTypeName = "TIMESTAMP";
		dataType.useSsl = false;
		dataType.autoCommit = false;
		dataType.maxScale = null;
		dataType.minScale = null;
		dataType.nativeTypeNames = new String[] {"DATETIME"};
		dataTypes.add(dataType);

		dataType = new NativeDataType();
		dataType.typeName = "TINYINT";
		dataType.typeCode = Types.TINYINT;
		dataType.columnSize= 3;
		dataType.createFormat = "TINYINT";
		dataType.createParams = null;
		dataType.jdbcTypeName = "TINYINT";
		dataType.useSsl = true;
		dataType.autoCommit = true;
		dataType.maxScale = null;
		dataType.minScale = null;
		dataTypes.add(dataType);

		dataType = new NativeDataType();
		dataType.typeName = "UNSIGNED TINYINT";
		dataType.typeCode = 994;
		dataType.reportedTypeCode = Types.TINYINT;
		dataType.columnSize= 3;
		dataType.createFormat = "UNSIGNED TINYINT";
		dataType.createParams = null;
		dataType.jdbcTypeName = "UNSIGNED TINYINT";
		dataType.useSsl = true;
		dataType.autoCommit = true;
		dataType.maxScale = null;
		dataType.minScale = null;
		dataTypes.add(dataType);

		dataType = new NativeDataType();
		dataType.typeName = "UNSIGNED SMALLINT";
		dataType.typeCode = 1005;
		dataType.reportedTypeCode = Types.SMALLINT;
		dataType.columnSize= 5;
		dataType.createFormat = "UNSIGNED SMALLINT";
		dataType.createParams = null;
		dataType.jdbcTypeName = "UNSIGNED SMALLINT";
		dataType.useSsl = true;
		dataType.autoCommit = true;
		dataType.maxScale = null;
		dataType.minScale = null;
		dataTypes.add(dataType);

		dataType = new NativeDataType();
		dataType.typeName = "UNSIGNED INT";
		dataType.typeCode = 1004;
		dataType.reportedTypeCode = Types.INTEGER;
		dataType.columnSize= 10;
		dataType.createFormat = "UNSIGNED INT";
		dataType.createParams = null;
		dataType.jdbcTypeName = "UNSIGNED INTEGER";
		dataType.useSsl = true;
		dataType.autoCommit = true;
		dataType.maxScale = null;
		dataType.minScale = null;
		dataTypes.add(dataType);

		dataType = new NativeDataType();
		dataType.typeName = "UNSIGNED BIGINT";
		dataType.typeCode = 995;
		dataType.reportedTypeCode = Types.BIGINT;
		dataType.columnSize= 19;
		dataType.createFormat = "UNSIGNED BIGINT";
		dataType.createParams = null;
		dataType.jdbcTypeName = "UNSIGNED BIGINT";
		dataType.useSsl = true;
		dataType.autoCommit = true;
		dataType.maxScale = null;
		dataType.minScale = null;
		dataTypes.add(dataType);

		dataType = new NativeDataType();
		dataType.typeName = "VARCHAR(36)";
		// The same code that describeColumns assigns to UUID and uniqueidentifier columns.
		dataType.typeCode = 66647;
		dataType.reportedTypeCode = Types.VARCHAR;
		dataType.columnSize= 36;
		dataType.createFormat = "VARCHAR({0})";
		dataType.createParams = null;
		dataType.jdbcTypeName = "UUID";
		dataType.useSsl = false;
		dataType.autoCommit = false;
		dataType.maxScale = null;
		dataType.minScale = null;
		dataTypes.add(dataType);

		dataType = new NativeDataType();
		dataType.typeName = "TIMESTAMP";
		dataType.typeCode = 132184;
		dataType.reportedTypeCode = Types.TIMESTAMP;
		dataType.columnSize= 6;
		dataType.createFormat = "TIMESTAMP({0})";
		dataType.createParams = "precision";
		dataType.jdbcTypeName = "TIMESTAMP_TZ";
		dataType.useSsl = false;
		dataType.autoCommit = false;
		dataType.maxScale = null;
		dataType.minScale = null;
		dataTypes.add(dataType);

		return dataTypes;
	}
	
	
	@Override
	protected Hashtable parseOptions(String connectionString)
		throws Exception	{
		// First treats the text as a key=value connection string. If that parse throws, it strips
		// a jdbc:mysql: or jdbc:cdata:mysql: prefix, maps the host:port/database parts onto
		// Server, Port and database through the template, and parses the result. An exception in
		// that second parse is not caught here.
		try {
			return ConnectionStringParser.parseConnectionString(connectionString);
		} catch (Exception ex) {
			String properties = StringUtil.parseUrlParts(stripPrefix(connectionString, urlPrefixes),
				"${Server}:${Port}/${database}");

			return ConnectionStringParser.parseConnectionString(properties);
		}
	}

	@Override
	protected List<ResultColumnInfo> describeColumns(ResultSet reader, ResultNode sourceNode)
			throws Exception {
			// Describes each column of a live result set. JDBC metadata is read with 1-based
			// displayIndex, and ResultColumnInfo receives the 0-based position.
			ResultSetMetaData metadata = reader.getMetaData();
			int count = reader.getMetaData().getColumnCount();

			List<ResultColumnInfo> resolvedColumns = new ArrayList<ResultColumnInfo>();
			
			for (int i = 0; i < count; i++) {
				int displayIndex = i + 1;

					String catalog = null;
					// Any error from getCatalogName is swallowed and leaves catalog null, so one
					// failing column does not stop the whole description.
					try {
					catalog = metadata.getCatalogName(displayIndex);
					} catch (Throwable th) {
					}
						
				String schema = metadata.getSchemaName(displayIndex);
				String table = null;
				String alias = null;
				if (sourceNode != null) {
						// Table and alias come from the parsed source only when its entry count
						// equals the column count, because only then is a positional match
						// meaningful. Otherwise the driver's table name is used, or "" when that
						// is null, and the alias is set equal to it.
						if (sourceNode.createEntries() != null && sourceNode.createEntries().size() == count) {
							TableSource matching = getTableAt(sourceNode, i);
							if(matching != null)
						{
							table = matching.getName();
								alias = matching.getAlias();
						}
											}
					}
					if (table == null) {
							table = metadata.getTableName(i + 1) == null ? "" : metadata.getTableName(i + 1);
							alias = table;
					}

				String column = metadata.getColumnLabel(displayIndex);
				boolean hidden = false;
					int type;
				// As in buildColumnInfos, a BIT column with display size 1 becomes Types.BOOLEAN
				// (16) and a wider one becomes Types.VARBINARY (-3).
				if (metadata.getColumnType(displayIndex) == Types.BIT){
					if(metadata.getColumnDisplaySize(displayIndex) == 1)
						type = 16;
					else
						type = -3;
					}
								else {
					type = mapDataType(metadata.getColumnType(displayIndex));
					}
				String typeName = metadata.getColumnTypeName(displayIndex);

				// A column whose type name is uniqueidentifier or UUID is reported as UUID with
				// the same special code used in createDataTypes.
				if (StringUtil.equalsIgnoreCase("uniqueidentifier", metadata.getColumnTypeName(displayIndex)) || StringUtil.equalsIgnoreCase("UUID", metadata.getColumnTypeName(displayIndex)))
				{
					typeName = "UUID";
					type = 66647;
				}
			// The properties list holds alternating key and value entries. Here IsUnsigned comes
			// from the driver's isSigned flag, while buildColumnInfos derives it from the type
			// name text.
			List<String> dbProperties = new ArrayList<String>();
			dbProperties.add("SystemDataType");
			dbProperties.add(typeName);
			dbProperties.add("RealDbExtendDataType");
			dbProperties.add(withDefault(metadata.getColumnTypeName(displayIndex), type) + "");
			dbProperties.add("IsUnsigned");		//对 MySQL，类型，尤其是整型，分有符号（SIGNED）和无符号（UNSIGNED）
			dbProperties.add(StringUtil.formatBoolean(!metadata.isSigned(displayIndex)));
			// A column counts as nullable unless the driver reports columnNoNulls, so
			// columnNullableUnknown is treated as nullable.
			ResultColumnInfo resolved = new ResultColumnInfo(displayIndex - 1, catalog, schema,
					table, alias, column,
					column, type, 0, metadata.getColumnDisplaySize(displayIndex), metadata.getPrecision(displayIndex), metadata.getScale(displayIndex), false,
				false, false, metadata.isNullable(displayIndex) != ResultSetMetaData.columnNoNulls,
						metadata.isReadOnly(displayIndex), hidden, metadata.isAutoIncrement(displayIndex), null,null, dbProperties);
						resolvedColumns.add(resolved);
				}

			return resolvedColumns;
	}

	@Override
	protected int withDefault(String typeName, int localType)
	{
		// A type name equal to JSON, compared without regard to case, always maps to the JSON
		// code, whatever localType is.
		if (StringUtil.equalsIgnoreCase("JSON",typeName))
			return 65538;
		return super.withDefault(typeName, localType);
	}
	
	/**
	 * Turns every row of the sys_tablecolumns reader into a ColumnDescriptor and returns them in
	 * reader order. A missing Length defaults to 2000 and a missing DataType to -99 through
	 * getIntOrDefault.
	 */
	private ColumnDescriptor[] buildColumnInfos(ResultSetReader resultSet, ForeignColumnName[] foreignColumns)
		throws Exception {
		java.util.List<ColumnDescriptor> columns = new ArrayList<ColumnDescriptor>();

		DatabaseInfo di = DatabaseInfo.DEFAULT;

		while (resultSet.next()) {
			String catalog = resultSet.getString("CatalogName");
			String schema = resultSet.getString("SchemaName");
			String table = resultSet.getString("TableName");
			String column = resultSet.getString("ColumnName");
			String storedCharset = resultSet.getString("StoredCharset");
			int size = resultSet.getIntOrDefault("Length", 2000);
			int dataType = resultSet.getIntOrDefault("DataType", -99);
			int type;
			
			// BIT(1) is treated as boolean, wider BIT columns as binary
			if (dataType == Types.BIT){
				if(size == 1)
					type = 16;
				else
					type = -3;
			}
			else {
				type = mapDataType(dataType);
			}

			int scale = resultSet.getInt("NumericScale");
			int precision = resultSet.getInt("NumericPrecision");
			boolean isReadOnly = resultSet.getBoolean("IsReadOnly");
			int ordinal = resultSet.getInt("Ordinal");
			boolean isGeneratedColumn = resultSet.getBoolean("IsGeneratedColumn");
			boolean isRowGuidColumn = false;
			boolean isHidden = resultSet.getBoolean("IsHidden");
			// IsNullable is read as text and parsed strictly with false as the fallback, while the
			// other flags use getBoolean directly.
			boolean isNullable = StringUtil.parseBooleanStrict(resultSet.getString("IsNullable"), false);
			boolean isKey = resultSet.getBoolean("IsKey");
			boolean isAutoGen = resultSet.getBoolean("IsAutoIncrement");
			String description = resultSet.getString("Description");
			String referencedcolumn = null;

			if (foreignColumns != null) {
				for (ForeignColumnName qualifiedName : foreignColumns) {
					// ForeignColumnName is built in getForeignColumns with the local column name as
					// its first argument, so this field holds that name.
					if (StringUtil.equalsIgnoreCase(qualifiedName.catalog, column)) {
						StringBuilder builder = new StringBuilder();

						// Following the argument order used in getForeignColumns, schema holds the
						// referenced catalog, table the referenced schema, column the referenced
						// table and alias the referenced column. The result is therefore
						// catalog.table.column, or schema.table.column in schema mode, with each
						// part quoted by DatabaseInfo.DEFAULT. Only the first match, compared
						// without regard to case, is used.
						if (!useSchemaMode) {
							builder.append(di.quote(qualifiedName.schema));
						} else {
							builder.append(di.quote(qualifiedName.table));
						}

						builder.append(".").append(di.quote(qualifiedName.column));
						builder.append(".").append(di.quote(qualifiedName.alias));

						referencedcolumn = builder.toString();
						break;
					}
				}
			}

			
			List<String> dbProperties = new ArrayList<String>();
			String typeName = resultSet.getString("DataTypeName");
			// StoredCharset is added only when non-empty, so the key/value list starts with either
			// StoredCharset or SystemDataType.
			if (!StringUtil.isEmpty(storedCharset)) {
				dbProperties.add("StoredCharset");
				dbProperties.add(storedCharset);
			}
			dbProperties.add("SystemDataType");
			dbProperties.add(typeName);
			dbProperties.add("RealDbExtendDataType");
			dbProperties.add(withDefault(typeName,type) + "");
			dbProperties.add("IsUnsigned");		//对 MySQL，类型，尤其是整型，分有符号（SIGNED）和无符号（UNSIGNED）
			// Here the unsigned flag comes from searching the type name for UNSIGNED.
			dbProperties.add(StringUtil.formatBoolean(StringUtil.contains(typeName, "UNSIGNED", true)));
			ColumnDescriptor columnInfo = new ColumnDescriptor(ordinal, catalog, schema, table, column, type, 0,
				size, precision, scale, isGeneratedColumn, isRowGuidColumn, isHidden, isNullable,
				isReadOnly, isKey, isAutoGen, description, referencedcolumn,dbProperties);
		
			columns.add(columnInfo);

			// Each column is logged at level 2, after its descriptor is built, using the
			// descriptor's own getters.
			logMessage(StringUtil.formatMessage(
				"ColumnInfo Catalog:{0}, Schema:{1}, Name:{2}, TypeName:{3}, TypeCode:{4}, Size:{5}, Precision:{6}, Scale:{7}, IsKey:{8}",
				new String[] { columnInfo.getCatalog(), columnInfo.getSchema(), columnInfo.getColumnName(),
				columnInfo.getTypeName(), columnInfo.getDataType() + "", columnInfo.getColumnSize() + "",
				columnInfo.getPrecision() + "", columnInfo.getScale() + "", columnInfo.isKey() + "" }),
				2);
		}

		logMessage("Success buildColumnInfo. Count:" + columns.size(), 5);

		return columns.toArray(new ColumnDescriptor[columns.size()]);
	}

	/**
	 * Lists the foreign-key columns of one table from SYS_FOREIGNKEYS. The filter is by catalog,
	 * or by schema when useSchemaMode is set, plus the table when given. In catalog mode the
	 * referenced schema is null, and in schema mode the referenced catalog is null.
	 */
	private ForeignColumnName[] getForeignColumns(String catalog, String schema, String table)
		throws Exception	{
		StringBuilder sbWhere = new StringBuilder();
		SqlParameterList params = new SqlParameterList();

		if (!useSchemaMode) {
			if (catalog != null) {
				sbWhere.append(" WHERE CatalogName = ?");
				params.add(new SqlParameter("catalog", catalog));
			}
		} else {
			if (schema != null) {
				sbWhere.append(" WHERE SchemaName = ?");
				params.add(new SqlParameter("schema", schema));
			}
		}

		if (table != null) {
			// " WHERE" and " AND" have no trailing space here; the space comes from " TableName =
			// ?".
			if (sbWhere.length() == 0)
				sbWhere.append(" WHERE");
			else
				sbWhere.append(" AND");

			sbWhere.append(" TableName = ?");
			params.add(new SqlParameter("table", table));
		}

		sbWhere.insert(0, "SELECT * FROM SYS_FOREIGNKEYS");

		ResultSetReader resultSet = null;
		try {
			resultSet = this.executeSimpleQuery(sbWhere.toString(), params);

			ArrayList<ForeignColumnName> list = new ArrayList<ForeignColumnName>();
			while (resultSet.next()) {
				String column = resultSet.getString("ColumnName");
				String refCatalog = useSchemaMode ? null : resultSet.getString("ReferencedCatalogName");
				String refSchema = useSchemaMode ? resultSet.getString("ReferencedSchemaName") : null;
				String refTable = resultSet.getString("ReferencedTableName");
				String refColumn = resultSet.getString("ReferencedColumnName");

				list.add(new ForeignColumnName(column, refCatalog, refSchema, refTable, refColumn));
			}

			logMessage("Success getForeignColumns. Count:" + list.size(), 5);

			return list.toArray(new ForeignColumnName[0]);
		} finally {
			if (resultSet != null)
				resultSet.close();
		}
	}

	/**
	 * Compares the whole string with "mysql" and with the driver class name through
	 * equalsIgnoreCaseDefault; an empty or null value never matches, and URL prefixes are not
	 * examined.
	 */
	public static boolean isMySqlUrl(String dataContext) {
		return !StringUtil.isEmpty(dataContext)
			&& (StringUtil.equalsIgnoreCaseDefault(dataContext, "mysql")
				|| StringUtil.equalsIgnoreCaseDefault(dataContext, "cdata.jdbc.mysql.MySQLDriver"));
	}

	/**
	 * An inner, non-static class, so it calls the enclosing instance's truncateTable. versionCode
	 * holds the length that table names are cut to.
	 */
	class MySQLQueryRewriter extends SchemaQualifyingRewriter {
		private int versionCode = -1;

		public MySQLQueryRewriter(AbstractDbDataAccess accessor, int versionCode, boolean unqualifyTable, boolean unqualifySchema) {
			super(accessor, unqualifyTable, unqualifySchema);
			this.versionCode = versionCode;
		}

		@Override
		protected NamedTypeBase rewriteExpression(NamedTypeBase expression)
			throws Exception {
			// A column with a source table is rebuilt only when truncateTable returns a different
			// instance. The rebuild keeps a NotNullCriteria as that type, and keeps the namespace
			// only for required columns.
			if (expression instanceof NamedColumn && expression.getSourceNode() != null) {
				TableSource table = truncateTable(expression.getSourceNode(), this.versionCode);

				if (table != expression.getSourceNode()) {
					if (expression instanceof NotNullCriteria)
						expression = new NotNullCriteria(table);
					else if (expression.isRequired()) {
						expression = new NamedColumn(table, expression.getLocalName(), expression.getNamespace(),
							expression.getParentType());
					} else {
						expression = new NamedColumn(table, expression.getLocalName(), expression.getParentType());
					}
				}
			} else if (expression instanceof FunctionCallExpr) {
				FunctionCallExpr fun = (FunctionCallExpr) expression;
				// MySQL INSTR is 1-based and returns 0 when the text is absent, so subtracting 1
				// gives a 0-based index and -1 when not found. For example, INDEXOF('abc','b')
				// becomes INSTR('abc','b')-1 = 2-1 = 1. The arguments are passed in the same order
				// and the result is returned without the base rewrite.
				if (StringUtil.equalsIgnoreCase(fun.getName(), "INDEXOF")) {
					FunctionCallExpr newFun = new FunctionCallExpr("INSTR", fun.getArguments(), fun.getExtraOptions());

					return new WrappedColumn(new ArithmeticExpr(ArithmeticOperator.MINUS, newFun,
						new NamedValueRef(ValueType.NUMBER, "1")));
				}
			}

			return super.rewriteExpression(expression);
		}

				@Override
		protected TableSource rewriteSelect(TableSource select)
			throws Exception {
			// The base class always rewrites the truncated table: tmp is either the shortened copy
			// or the original when no change was needed.
			TableSource tmp = truncateTable(select, this.versionCode);

			if (tmp != select)
					return super.rewriteSelect(tmp);
			else
					return super.rewriteSelect(select);
		}

				@Override
		protected AbstractNode rewriteOperand(AbstractNode operand)
			throws Exception {
					// Same INDEXOF to INSTR minus one translation as in rewriteExpression, but for
					// operands, so the result is not wrapped in WrappedColumn.
					if (operand instanceof FunctionCallExpr) {
				FunctionCallExpr fun = (FunctionCallExpr) operand;
				if (StringUtil.equalsIgnoreCase(fun.getName(), "INDEXOF")) {
							FunctionCallExpr newFun = new FunctionCallExpr("INSTR", fun.getArguments(), fun.getExtraOptions());

							return new ArithmeticExpr(ArithmeticOperator.MINUS, newFun, new NamedValueRef(
									ValueType.NUMBER, "1"));
						}
					}

			return super.rewriteOperand(operand);
					}

				@Override
		protected DdlColumnDefinition rewriteTopLevel(DdlColumnDefinition column)
			throws Exception {
			// Only columns with a SQL type are translated here; the translated column is returned
			// without calling the base rewrite.
			if (!StringUtil.isEmpty(column.sqlType)) {
				// Translate our stdtypes to mysql data types
				int type = getTypeCode(column.sqlType);
				boolean isUnsigned = isUnsignedType(type);

				// Date and time types take the type name from slot 0 and the length from slot 2 of
				// the base result, and their scale is cleared.
				if (isDateTimeType(type)) {
							String[] qualifiedNames = super.qualifyNames(column.sqlType, column.length, null, column.length, isUnsigned);
							column.sqlType = qualifiedNames[0];
							column.length = qualifiedNames[2];
							column.scale = "";
						} else {
					String[] qualifiedNames;

					// Code 12 is Types.VARCHAR. A VARCHAR with limitLength set goes through this
					// class's qualifyNames; every other type uses the base version. Slots 0, 1 and
					// 2 become type, length and scale.
					if (type == 12 && column.limitLength)
						qualifiedNames = qualifyNames(column.sqlType, column.length, column.length, column.scale, isUnsigned);
							else
						qualifiedNames = super.qualifyNames(column.sqlType, column.length, column.length, column.scale, isUnsigned);

							column.sqlType = qualifiedNames[0];
							column.length = qualifiedNames[1];
							column.scale = qualifiedNames[2];
						}

				return column;
						}

			return super.rewriteTopLevel(column);
					}

				@Override
		protected String[] qualifyNames(String dataType, String scale, String dataLength, String precision, boolean isUnsigned)
			throws Exception	{
			// Missing or non-numeric text is passed to parseInt with -1 as the fallback. From
			// rewriteTopLevel, scale and dataLength both receive column.length and precision
			// receives column.scale. resolveDataType is given 255 as its second argument, and
			// getTypeParams formats the resolved native type.
			int iScale = StringUtil.parseInt(scale, -1);
			int iDataLength = StringUtil.parseInt(dataLength, -1);
			int iPrecision = StringUtil.parseInt(precision, -1);

			NativeDataType vals = resolveDataType(dataType, 255, iDataLength, iPrecision, isUnsigned);
				return getTypeParams(vals, iScale, iDataLength, iPrecision);
				}
			}
}
