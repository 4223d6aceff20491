/*
 * Adapts the generic SQL driver base class to an Oracle server, loading the driver class named in
 * createDriver. openConnection reads and caches the server version, derives the table-name length
 * cap kept in tableNameMaxSize, and configures the query rewriter; later name truncation and
 * rewriting rely on that cap. Bulk writes are bracketed by finishTable, which disables a table's
 * indexes and primary key and records them in the shared indexes vector, and prepareTable, which
 * restores and removes those records; mergeTable wraps its MERGE in that pair. Temp tables made by
 * createTempTable are tracked in tempTables, which exempts them from index toggling and lets DROP
 * and merge truncate them. Row limits are rendered as ROWNUM subqueries.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.sql.Types;

public class OracleOciDataAccess
		extends StandardDriver {

	/**
	 * Stays 0 until openConnection runs with initialize true. It is passed to the rewriter and
	 * used for every name truncation.
	 */
	private int tableNameMaxSize;
	/**
	 * Records written by finishTable and consumed by prepareTable. In each ConnectionInfo, url
	 * holds the truncated table name, user the index name, password the constraint name and
	 * catalog the constraint type, where "P" marks a primary key. Entries stay until prepareTable
	 * succeeds for that table.
	 */
	private Vector<ConnectionInfo> indexes = new Vector<>();
	/**
	 * Names of temp tables created by createTempTable, after truncation and case adjustment. Null
	 * until the first one is created.
	 */
	private List<String> tempTables = null;
	/**
	 * Starts true, and createTempTable only ever sets it to true again.
	 */
	private boolean tempTableActive = true;

	public OracleOciDataAccess(ConnectionView info) {
		super(info);
	}

	@Override
	protected void openConnection(boolean initialize) throws Exception {
		super.openConnection(initialize);
		// Replaces whatever log level the base class left after opening.
		logLevel = 1;
		if (initialize) {
			// Cached after the first call, so reconnecting with initialize true does not query the
			// server again.
			Pair version = getServerVersion();
			int maxNameLength;
			// Oracle 12.2 and later allow longer table names
			if (version.first == 12 && version.second >= 2 || version.first > 12) {
				maxNameLength = 128;
			} else {
				maxNameLength = 30;
			}
			// The property is parsed with the version-based limit as its fallback.
			tableNameMaxSize = StringUtil.parseInt(getProperty("tablenamemaxsize"), maxNameLength);
			// Clamps to the server limit, for example property 64 on an 11.x server gives 30, and
			// -1 also gives 30. Values at or below the cap other than -1 are kept, so 20 on 12.2
			// stays 20.
			if (tableNameMaxSize > maxNameLength || tableNameMaxSize == -1) {
				tableNameMaxSize = maxNameLength;
			}
			// The cast relies on queryProcessor being the ContextRewriter that
			// createQueryProcessor builds.
			if (version.first >= 12) {
				((ContextRewriter) queryProcessor).setKeepEmptyValues(true);
			}
		}
	}

	@Override
	public DataAccessCapabilities getSettings() {
		// Stores the result in the shared capabilities field as well as returning it.
		capabilities = super.getSettings();
		capabilities.mode = DataAccessCapabilities.EXTENDED_MODE;
		capabilities.enabled = true;
		return capabilities;
	}

	@Override
	public Pair getServerVersion() throws Exception {
		// getBatchManager never returns null, so the version query runs at most once while
		// serverVersion stays set.
		if (serverVersion == null) {
			serverVersion = getBatchManager();
		}
		return serverVersion;
	}

	// Reads the server version; falls back to 12.0 when it cannot be read.
	private Pair getBatchManager() throws CodedException2 {
		ResultSetReader reader = null;
		try {
			reader = executeSimpleQuery("SELECT VERSION FROM PRODUCT_COMPONENT_VERSION WHERE PRODUCT LIKE 'Oracle%'",
					null);
			if (reader.next()) {
				String versionText = reader.getStringAt(1);
				log(5, "Current server version: {0}", new Object[] { versionText });
				// For example "19.3.0.0.0" gives Pair(19, 3). Text without a dot fails at index 1,
				// and that exception is caught below, giving the 12.0 fallback.
				String[] versionParts = StringUtil.split(versionText, '.');
				return new Pair(StringUtil.toInt(versionParts[0]), StringUtil.toInt(versionParts[1]));
			}
		} catch (Exception e) {
			log(2, "Getting Oracle version is failed. error: {0}",
					new Object[] { StringUtil.getMessage(e) });
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception closeError) {
				}
			}
		}
		// Also reached when the query returns no rows.
		return new Pair(12, 0);
	}

	@Override
	public ColumnDescriptor[] getColumns(String catalog, String schema,
			String table, String column) throws Exception {
		// Connects first so the base lookup always has a live connection.
		ensureConnected();
		logMessage(StringUtil.formatMessage("Invoking getColumns({0}, {1}, {2})",
				new String[] { catalog, schema, table }), 2);
		return super.getColumns(catalog, schema, table, column);
	}

	@Override
	protected SqlValue createDriver(String url, String driver,
			HashMap<String, String> properties) throws Exception {
		// Ignores url, driver and properties and always loads the same fixed class.
		return SqlValue.createForName("cdata.jdbc.oracleoci.OracleOciDriver");
	}

	@Override
	protected SchemaQualifyingRewriter createQueryProcessor() {
		// Builds a new rewriter only while none is stored and does not store it. If queryProcessor
		// stays null, each call, such as the one in buildSqlText, gets a fresh instance.
		if (queryProcessor == null) {
			return new ContextRewriter(this, tableNameMaxSize, false, true);
		}
		return queryProcessor;
	}

	@Override
	protected Vector createDataTypes() {
		// Each entry maps a JDBC type code to an Oracle type name and a CREATE format whose {0} is
		// filled from createParams. Several JDBC codes share NUMBER with size 38, and BLOB serves
		// both BINARY and VARBINARY. Where reportedTypeCode is set, it is the code reported for
		// that entry instead of typeCode.
		Vector types = new Vector();
		NativeDataType varchar2Type = new NativeDataType();
		varchar2Type.typeName = "VARCHAR2";
		varchar2Type.typeCode = Types.VARCHAR;
		varchar2Type.columnSize = 4000;
		varchar2Type.createFormat = "VARCHAR2({0})";
		varchar2Type.createParams = "length";
		varchar2Type.jdbcTypeName = "VARCHAR";
		varchar2Type.useSsl = false;
		varchar2Type.autoCommit = true;
		varchar2Type.maxScale = null;
		varchar2Type.minScale = null;
		types.add(varchar2Type);
		NativeDataType clobType = new NativeDataType();
		clobType.typeName = "CLOB";
		clobType.typeCode = Types.VARCHAR;
		clobType.columnSize = Integer.MAX_VALUE;
		clobType.createFormat = "CLOB";
		clobType.createParams = null;
		clobType.jdbcTypeName = "VARCHAR";
		clobType.useSsl = true;
		clobType.autoCommit = true;
		clobType.maxScale = null;
		clobType.minScale = null;
		types.add(clobType);
		NativeDataType charType = new NativeDataType();
		charType.typeName = "CHAR";
		charType.typeCode = Types.CHAR;
		charType.columnSize = 255;
		charType.createFormat = "CHAR({0})";
		charType.createParams = "length";
		charType.jdbcTypeName = "CHAR";
		charType.useSsl = false;
		charType.autoCommit = true;
		charType.maxScale = null;
		charType.minScale = null;
		types.add(charType);
		// A second VARCHAR2 entry that serves the CHAR code with unbounded size while reporting
		// VARCHAR.
		NativeDataType varchar2CharType = new NativeDataType();
		varchar2CharType.typeName = "VARCHAR2";
		varchar2CharType.reportedTypeCode = Types.VARCHAR;
		varchar2CharType.typeCode = Types.CHAR;
		varchar2CharType.columnSize = Integer.MAX_VALUE;
		varchar2CharType.createFormat = "VARCHAR2({0})";
		varchar2CharType.createParams = "length";
		varchar2CharType.jdbcTypeName = "CHAR";
		varchar2CharType.useSsl = false;
		varchar2CharType.autoCommit = true;
		varchar2CharType.maxScale = null;
		varchar2CharType.minScale = null;
		types.add(varchar2CharType);
		// BOOLEAN is stored as NUMBER and reported as DECIMAL. convertValue turns Boolean values
		// into 1 or 0 to match.
		NativeDataType bitType = new NativeDataType();
		bitType.typeName = "NUMBER";
		bitType.reportedTypeCode = Types.DECIMAL;
		bitType.typeCode = Types.BOOLEAN;
		bitType.columnSize = 38;
		bitType.createFormat = "NUMBER";
		bitType.createParams = null;
		bitType.jdbcTypeName = "BIT";
		bitType.useSsl = true;
		bitType.autoCommit = true;
		bitType.maxScale = null;
		bitType.minScale = null;
		types.add(bitType);
		NativeDataType binaryType = new NativeDataType();
		binaryType.typeName = "BLOB";
		binaryType.typeCode = Types.BINARY;
		binaryType.columnSize = Integer.MAX_VALUE;
		binaryType.createFormat = "BLOB";
		binaryType.createParams = null;
		binaryType.jdbcTypeName = "BINARY";
		binaryType.useSsl = true;
		binaryType.autoCommit = true;
		binaryType.maxScale = null;
		binaryType.minScale = null;
		types.add(binaryType);
		NativeDataType varbinaryType = new NativeDataType();
		varbinaryType.typeName = "BLOB";
		varbinaryType.typeCode = Types.VARBINARY;
		varbinaryType.columnSize = Integer.MAX_VALUE;
		varbinaryType.createFormat = "BLOB";
		varbinaryType.createParams = null;
		varbinaryType.jdbcTypeName = "VARBINARY";
		varbinaryType.useSsl = true;
		varbinaryType.autoCommit = true;
		varbinaryType.maxScale = null;
		varbinaryType.minScale = null;
		types.add(varbinaryType);
		NativeDataType bigintType = new NativeDataType();
		bigintType.typeName = "NUMBER";
		bigintType.typeCode = Types.BIGINT;
		bigintType.columnSize = 38;
		bigintType.createFormat = "NUMBER";
		bigintType.createParams = null;
		bigintType.jdbcTypeName = "BIGINT";
		bigintType.useSsl = true;
		bigintType.autoCommit = true;
		bigintType.maxScale = null;
		bigintType.minScale = null;
		types.add(bigintType);
		NativeDataType integerType = new NativeDataType();
		integerType.typeName = "NUMBER";
		integerType.typeCode = Types.INTEGER;
		integerType.columnSize = 38;
		integerType.createFormat = "NUMBER";
		integerType.createParams = null;
		integerType.jdbcTypeName = "INTEGER";
		integerType.useSsl = true;
		integerType.autoCommit = true;
		integerType.maxScale = null;
		integerType.minScale = null;
		types.add(integerType);
		NativeDataType smallintType = new NativeDataType();
		smallintType.typeName = "NUMBER";
		smallintType.typeCode = Types.SMALLINT;
		smallintType.columnSize = 38;
		smallintType.createFormat = "NUMBER";
		smallintType.createParams = null;
		smallintType.jdbcTypeName = "SMALLINT";
		smallintType.useSsl = true;
		smallintType.autoCommit = true;
		smallintType.maxScale = null;
		smallintType.minScale = null;
		types.add(smallintType);
		NativeDataType floatType = new NativeDataType();
		floatType.typeName = "NUMBER";
		floatType.typeCode = Types.FLOAT;
		floatType.columnSize = 38;
		floatType.createFormat = "NUMBER";
		floatType.createParams = null;
		floatType.jdbcTypeName = "FLOAT";
		floatType.useSsl = true;
		floatType.autoCommit = true;
		floatType.maxScale = null;
		floatType.minScale = null;
		types.add(floatType);
		NativeDataType doubleType = new NativeDataType();
		doubleType.typeName = "NUMBER";
		doubleType.typeCode = Types.DOUBLE;
		doubleType.columnSize = 38;
		doubleType.createFormat = "NUMBER";
		doubleType.createParams = null;
		doubleType.jdbcTypeName = "DOUBLE";
		doubleType.useSsl = true;
		doubleType.autoCommit = true;
		doubleType.maxScale = null;
		doubleType.minScale = null;
		types.add(doubleType);
		NativeDataType decimalType = new NativeDataType();
		decimalType.typeName = "NUMBER";
		decimalType.typeCode = Types.DECIMAL;
		decimalType.columnSize = 38;
		decimalType.createFormat = "NUMBER";
		decimalType.createParams = null;
		decimalType.jdbcTypeName = "DECIMAL";
		decimalType.useSsl = true;
		decimalType.autoCommit = true;
		decimalType.maxScale = null;
		decimalType.minScale = null;
		types.add(decimalType);
		NativeDataType dateType = new NativeDataType();
		dateType.typeName = "DATE";
		dateType.typeCode = Types.DATE;
		dateType.columnSize = 7;
		dateType.createFormat = "DATE";
		dateType.createParams = null;
		dateType.jdbcTypeName = "DATE";
		dateType.useSsl = true;
		dateType.autoCommit = true;
		dateType.maxScale = null;
		dateType.minScale = null;
		types.add(dateType);
		NativeDataType timeType = new NativeDataType();
		timeType.typeName = "TIMESTAMP";
		timeType.typeCode = Types.TIME;
		timeType.columnSize = 11;
		timeType.createFormat = "TIMESTAMP";
		timeType.createParams = null;
		timeType.jdbcTypeName = "TIME";
		timeType.useSsl = true;
		timeType.autoCommit = true;
		timeType.maxScale = null;
		timeType.minScale = null;
		types.add(timeType);
		NativeDataType timestampType = new NativeDataType();
		timestampType.typeName = "TIMESTAMP";
		timestampType.typeCode = Types.TIMESTAMP;
		timestampType.columnSize = 11;
		timestampType.createFormat = "TIMESTAMP";
		timestampType.createParams = null;
		timestampType.jdbcTypeName = "TIMESTAMP";
		timestampType.useSsl = true;
		timestampType.autoCommit = true;
		timestampType.maxScale = null;
		timestampType.minScale = null;
		types.add(timestampType);
		// Custom code 66647 is stored as 36-character VARCHAR2 and reported as VARCHAR.
		// convertValue sends such values as their toString text.
		NativeDataType uuidType = new NativeDataType();
		uuidType.typeName = "VARCHAR2(36)";
		uuidType.typeCode = 66647;
		uuidType.reportedTypeCode = Types.VARCHAR;
		uuidType.columnSize = 36;
		uuidType.createFormat = "VARCHAR2({0})";
		uuidType.createParams = null;
		uuidType.jdbcTypeName = "UUID";
		uuidType.useSsl = false;
		uuidType.autoCommit = false;
		uuidType.maxScale = null;
		uuidType.minScale = null;
		types.add(uuidType);
		// Custom code 132184 is created as TIMESTAMP WITH TIME ZONE and reported as TIMESTAMP.
		NativeDataType timestampTzType = new NativeDataType();
		timestampTzType.typeName = "TIMESTAMP WITH TIME ZONE";
		timestampTzType.typeCode = 132184;
		timestampTzType.reportedTypeCode = Types.TIMESTAMP;
		timestampTzType.columnSize = 11;
		timestampTzType.createFormat = "TIMESTAMP WITH TIME ZONE";
		timestampTzType.createParams = null;
		timestampTzType.jdbcTypeName = "TIMESTAMP_TZ";
		timestampTzType.useSsl = true;
		timestampTzType.autoCommit = true;
		timestampTzType.maxScale = null;
		timestampTzType.minScale = null;
		types.add(timestampTzType);
		return types;
	}

	@Override
	public ResultRowCursor fetchRows(StatementHandle command, SqlParameterList options, int countsToFetch)
			throws Exception {
		// Before a DROP TABLE runs, its table is emptied, but truncateTable(TableSource) only acts
		// when the name is in tempTables. DROPs of other object types pass straight through.
		if (command.getStatistics().getStatement().getOpType() == OpType.DROP) {
			DropTableNode tableStatement = command.getStatistics().getStatement().asDrop();
			if (tableStatement != null && StringUtil.equalsNullSafe("TABLE", tableStatement.getTableType())) {
				truncateTable(tableStatement.getRoot());
			}
		}
		return super.fetchRows(command, options, countsToFetch);
	}

	@Override
	public void mergeTable(TableSource sourceTable, TableSource targetTable, CacheWriteOptions requestOptions) throws Exception {
		if (!supportsMerge()) {
			throw new TextException(DataAccessMessages
					.format("The merge operation is not supported in {0} data base.", new Object[] { getDbName() }));
		}
		// The target's schema, owner and name are passed as catalog, schema and table, the same
		// mapping createTempTable uses.
		ColumnDescriptor[] columns = getColumns(targetTable.getSchema(), targetTable.getTable(),
				targetTable.getName(), (String) null);
		List columnNames = new ArrayList();
		List keyIndexList = new ArrayList();
		for (int i = 0; i < columns.length; i++) {
			ColumnDescriptor column = columns[i];
			columnNames.add(column.getColumnName());
			// Records column positions, not names, because buildMergeSql matches keys by index
			// into columnNames.
			if (DbUtils.isKeyColumn(column, requestOptions)) {
				keyIndexList.add(i);
			}
		}
		int[] keyIndexes = new int[keyIndexList.size()];
		for (int j = 0; j < keyIndexes.length; j++) {
			keyIndexes[j] = (Integer) keyIndexList.get(j);
		}
		// Both table names are truncated to tableNameMaxSize before being qualified, so they match
		// the names the tables were created under.
		String mergeSql = buildMergeSql(getFullTableName(truncateTable(targetTable, tableNameMaxSize)), getFullTableName(
				truncateTable(sourceTable, tableNameMaxSize)),
				columnNames, keyIndexes);
		try {
			// Indexes are disabled before the MERGE. The finally block re-enables them even if the
			// MERGE throws.
			finishTable(targetTable, requestOptions);
			execute(new NamedHandle(new SqlStatement(mergeSql, null, OpType.UNKNOWN), 1), null, 0);
		} finally {
			prepareTable(targetTable, requestOptions);
		}
		// Runs only after a successful merge, and empties the source only when it is a tracked
		// temp table.
		truncateTable(sourceTable);
	}

	// Rebuilds the indexes and re-enables the primary key that finishTable disabled.
	@Override
	public void prepareTable(TableSource table, CacheWriteOptions requestOptions) {
		// The cascade flag gates index handling, mirroring the check in finishTable.
		if (!requestOptions.cascade) {
			log(5, "Ignore PostWrite when DisableOracleIndexesOnInsert is set to false. ", new Object[0]);
			return;
		}
		TableSource truncatedTable = truncateTable(table, tableNameMaxSize);
		// Tracked temp tables are skipped, as finishTable skipped them too.
		if (tempTables != null && tempTables.contains(truncatedTable.getName())
				&& tempTableActive) {
			log(5, "Ignore PostWrite when the '{0}' table is the temp table. ",
					new Object[] { truncatedTable.getName() });
			return;
		}
		try {
			// Walks backwards so that remove(i) does not shift entries not yet visited. Plain
			// indexes are rebuilt in this pass and primary keys are enabled in the next.
			for (int i = indexes.size() - 1; i >= 0; i--) {
				ConnectionInfo index = indexes.get(i);
				if (StringUtil.equalsIgnoreCase(index.url, truncatedTable.getName())
						&& !StringUtil.equalsIgnoreCase("P", index.catalog)) {
					log(5, "Enable the '{0}' index.", new Object[] { index.user });
					execute(new NamedHandle(
							new SqlStatement("ALTER INDEX " + index.user + " REBUILD", null, OpType.UNKNOWN), 1), null, 0);
					indexes.remove(i);
				}
			}
			for (int i = indexes.size() - 1; i >= 0; i--) {
				ConnectionInfo index = indexes.get(i);
				if (StringUtil.equalsIgnoreCase(index.url, truncatedTable.getName())
						&& StringUtil.equalsIgnoreCase("P", index.catalog)) {
					log(5, "Enable the '{0}' primary key. ", new Object[] { index.password });
					execute(new NamedHandle(
							new SqlStatement("ALTER TABLE " + getFullTableName(truncatedTable) + " ENABLE CONSTRAINT "
									+ index.password, null, OpType.UNKNOWN), 1), null, 0);
					indexes.remove(i);
				}
			}
		} catch (Exception e) {
			log(1, "Invoking postWrite is failed, ERROR: {0}",
					new Object[] { StringUtil.getMessage(e) });
		}
	}

	// Disables the table's indexes and primary key before writing.
	@Override
	public void finishTable(TableSource table, CacheWriteOptions requestOptions) {
		if (!requestOptions.cascade) {
			log(5, "Ignore preWrite when DisableOracleIndexesOnInsert is set to false. ", new Object[0]);
			return;
		}
		TableSource truncatedTable = truncateTable(table, tableNameMaxSize);
		if (tempTables != null && tempTables.contains(truncatedTable.getName())
				&& tempTableActive) {
			log(5, "Ignore PreWrite when the '{0}' table is the temp table. ",
					new Object[] { truncatedTable.getName() });
			return;
		}
		StringBuilder builder = new StringBuilder();
		// The owner comes from getTable(), and single quotes are doubled so names stay inside the
		// literals. For owner APP and name ORDERS, the clause is " i.TABLE_OWNER='APP' AND
		// i.TABLE_NAME='ORDERS'". With no owner, only the name condition is added.
		if (!StringUtil.isEmpty(truncatedTable.getTable())) {
			builder.append(" i.TABLE_OWNER='")
					.append(truncatedTable.getTable().replace("'", "''"))
					.append("'");
		}
		if (!StringUtil.isEmpty(truncatedTable.getName()) && builder.length() > 0) {
			builder.append(" AND ");
			builder.append(" i.TABLE_NAME='")
					.append(truncatedTable.getName().replace("'", "''"))
					.append("'");
		} else if (!StringUtil.isEmpty(truncatedTable.getName())
				&& builder.length() == 0) {
			builder.append(" i.TABLE_NAME='")
					.append(truncatedTable.getName().replace("'", "''"))
					.append("'");
		}
		// The LEFT JOIN keeps indexes with no constraint. Their CONSTRAINT_TYPE and
		// CONSTRAINT_NAME come back as "", so they are treated as plain indexes below.
		builder.insert(0,
				"SELECT i.INDEX_NAME, c.CONSTRAINT_TYPE, c.CONSTRAINT_NAME FROM ALL_INDEXES i LEFT JOIN USER_CONSTRAINTS c ON i.INDEX_NAME=c.INDEX_NAME AND i.TABLE_OWNER=c.OWNER WHERE ");
		ResultSetReader reader = null;
		try {
			try {
				reader = executeSimpleQuery(builder.toString(),
						new SqlParameterList());
				while (reader.next()) {
					ConnectionInfo index = new ConnectionInfo();
					// Keyed by the truncated name, the same key prepareTable matches on.
					index.url = truncatedTable.getName();
					index.user = reader.getStringOrDefault("INDEX_NAME", "");
					index.password = reader.getStringOrDefault("CONSTRAINT_NAME", "");
					index.catalog = reader.getStringOrDefault("CONSTRAINT_TYPE", "");
					indexes.add(index);
				}
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
			// Acts on every recorded entry for this table, including any left from earlier calls.
			// Type "P" disables the constraint, and everything else marks the index UNUSABLE.
			for (int i = 0; i < indexes.size(); i++) {
				ConnectionInfo index = indexes.get(i);
				if (StringUtil.equalsIgnoreCase(index.url, truncatedTable.getName())) {
					if (StringUtil.equalsIgnoreCase("P", index.catalog)) {
						log(5, "Disable the '{0}' primary key. ", new Object[] { index.password });
						execute(new NamedHandle(
								new SqlStatement(
										"ALTER TABLE " + getFullTableName(truncatedTable) + " DISABLE CONSTRAINT "
												+ index.password, null, OpType.UNKNOWN), 1), null, 0);
					} else {
						log(5, "Disable the '{0}' index.", new Object[] { index.user });
						execute(new NamedHandle(
								new SqlStatement("ALTER INDEX " + index.user + " UNUSABLE", null,
										OpType.UNKNOWN), 1), null, 0);
					}
				}
			}
		} catch (Exception e) {
			log(1, "Invoking preWrite is failed. ERROR: {0}",
					new Object[] { StringUtil.getMessage(e) });
		}
	}

	@Override
	public TableSource createTempTable(TableSource sourceTable, TableSource tempTable, boolean dropExisting, CacheWriteOptions requestOptions)
			throws Exception {
		// The source and temp names are resolved, truncated to the cap and upper-cased when the
		// case rules require it. The owner is resolved and case-adjusted but not truncated.
		String sourceName = truncateName(NameResolver.resolveIdentifier(sourceTable.getName(), identifierCaseRules),
				tableNameMaxSize);
		String sourceTableName = identifierCaseRules.upperCaseIdentifiers() ? StringUtil.toUpperCase(sourceName) : sourceName;
		String owner = NameResolver.resolveIdentifier(sourceTable.getTable(), identifierCaseRules);
		String ownerName = identifierCaseRules.upperCaseIdentifiers() ? StringUtil.toUpperCase(owner) : owner;
		String tempName = truncateName(NameResolver.resolveIdentifier(tempTable.getName(), identifierCaseRules),
				tableNameMaxSize);
		// The temp table has no schema, takes the source table's owner, and uses the adjusted temp
		// name.
		TableSource tempNode = TableSource.builderOf(null, ownerName,
				identifierCaseRules.upperCaseIdentifiers() ? StringUtil.toUpperCase(tempName) : tempName).build();
		if (dropExisting) {
			dropTempTable(tempNode);
		}
		try {
			// Columns come from the source table using the truncated, case-adjusted name. An empty
			// result aborts creation through the catch below.
			ColumnDescriptor[] columns
					= getColumns(sourceTable.getSchema(), sourceTable.getTable(), sourceTableName, (String) null);
			if (columns == null || columns.length < 1) {
				throw new Exception("Lack of the column information.");
			}
			DbUtils.createTable(this, tempNode, columns,
					"GLOBAL TEMPORARY", "PRESERVE", requestOptions);
			tempTableActive = true;
		} catch (Exception e) {
			// Every failure, including the missing-column case, is rethrown as a database-named
			// exception carrying the temp table name.
			throw DataAccessMessages
					.createException(getDbName(),
							"Failed to create the temp table '{0}'." + " Error message: [{1}].",
							new Object[] {
								tempNode == null ? "" : tempNode.toPlainName(),
								StringUtil.getMessage(e) });
		}
		if (tempTables == null) {
			tempTables = new ArrayList();
		}
		// The name is recorded only after creation succeeds. Repeated calls with the same name add
		// it again.
		tempTables.add(tempNode.getName());
		return tempNode;
	}

	@Override
	public String buildSqlText(ResultNode command) throws Exception {
		SqlStatement statement = new SqlStatement(command);
		// Rewriting happens before rendering, so the SQL produced reflects any schema
		// qualification the rewriter applies.
		SchemaQualifyingRewriter processor = createQueryProcessor();
		if (processor != null) {
			processor.rewrite(statement);
		}
		SqlRenderer options = new SqlRenderer(identifierCaseRules);
		options.setDialect(identifierCaseRules);
		return buildLimitQuery(statement, identifierCaseRules, options);
	}

	@Override
	protected String buildCallSql(String procedure, SqlParameterList parameters) {
		String callSql = null;
		// Text that starts with "?" or "call" after trimming, in any case, is taken as a ready
		// call and only wrapped in braces, untrimmed. Otherwise a call is built: a parameter whose
		// getScale() is 3 adds the "? = " prefix, and each other parameter adds one "?". For
		// example, three parameters with the first of scale 3 give "{? = CALL p(?,?)}". With null
		// parameters the result is "{CALL p}" without parentheses.
		String lowerProcedure = StringUtil.toLowerCaseInvariant(procedure.trim());
		if (lowerProcedure.startsWith("?")
				|| lowerProcedure.startsWith("call")) {
			callSql = procedure;
		} else {
			String returnPart = "";
			String argumentList = "";
			if (parameters != null) {
				for (int i = 0; i < parameters.size(); i++) {
					if (parameters.get(i).getScale() == 3) {
						returnPart = "? = ";
					} else {
						argumentList += "?,";
					}
				}
				if (!StringUtil.isEmpty(argumentList)) {
					argumentList = "(" + argumentList.substring(0, argumentList.length() - 1) + ")";
				} else {
					argumentList = "()";
				}
			}
			callSql = returnPart + "CALL " + procedure + argumentList;
		}
		return "{" + callSql + "}";
	}

	@Override
	protected RoutineMetadata[] readProcedureInfo(ResultSetReader reader,
			String catalog, String schema, String procedureName) throws Exception {
		List procedures = new ArrayList();
		if (reader != null) {
			try {
				while (reader.next()) {
					RoutineMetadata procedure
							= readProcedure(reader, readProcedureCatalog(reader), schema);
					// && binds tighter than ||, so an empty schema keeps every procedure whatever
					// procedureName is. Otherwise both schema and name, when given, must match
					// ignoring case.
					if (procedure != null && (StringUtil.isEmpty(schema)
							|| StringUtil.equalsIgnoreCase(procedure.getSchema(), schema)
									&& (StringUtil.isEmpty(procedureName)
											|| StringUtil.equalsIgnoreCase(procedure.getSpecificName(),
													procedureName)))) {
						logMessage(StringUtil.formatMessage("SpInfo Catalog:{0}, Schema:{1}, Name:{2}",
								new String[] { procedure.getCatalog(),
										procedure.getSchema(),
										procedure.getSpecificName() }),
								5);
						procedures.add(procedure);
					}
				}
			} finally {
				// The reader is always closed and close errors are ignored. A null reader yields
				// an empty array.
				try {
					reader.close();
				} catch (Exception closeError) {
				}
			}
		}
		logMessage("Success getProcedures. Count:" + procedures.size(), 5);
		return (RoutineMetadata[]) procedures.toArray(new RoutineMetadata[procedures.size()]);
	}

	@Override
	public Object convertValue(Object value, int dataType, int scale)
			throws Exception {
		// A Boolean bound to the BOOLEAN code becomes 1 or 0 for its NUMBER column. Other values
		// for that code fall through to the base conversion.
		if (dataType == Types.BOOLEAN) {
			if (value instanceof Boolean) {
				return ((Boolean) value).booleanValue() ? 1 : 0;
			}
		} else if (dataType == 66647 && value != null) {
			return value.toString();
		}
		return super.convertValue(value, dataType, scale);
	}

	private void dropTempTable(TableSource table) throws Exception {
		// The PL/SQL block truncates and then drops the table. It swallows only SQLCODE -942 and
		// re-raises any other error. The full table name replaces both {0} placeholders inside the
		// quoted statements.
		String dropSql = StringUtil
				.formatMessage(
						"BEGIN\n  EXECUTE IMMEDIATE 'TRUNCATE TABLE {0}';"
								+ "  EXECUTE IMMEDIATE 'DROP TABLE {0}';\n  EXCEPTION\n  WHEN OTHERS THEN\n  IF SQLCODE != -942 THEN\n"
								+ "    RAISE;\n  END IF;\nEND;",
						new String[] { getFullTableName(table) });
		execute(new NamedHandle(
				new SqlStatement(dropSql, null, OpType.UNKNOWN), 1),
				new SqlParameterList(), 0);
	}

	private void truncateTable(TableSource table) throws Exception {
		String fullName = getFullTableName(
				truncateTable(table, tableNameMaxSize));
		// Membership is tested with table.getName() as given, while the statement uses the
		// truncated full name. Failures are logged, not thrown.
		if (tempTables != null && tempTables.contains(table.getName())) {
			try {
				execute(new NamedHandle(new SqlStatement("TRUNCATE TABLE " + fullName, null, OpType.UNKNOWN),
						1), null, 0);
			} catch (Exception e) {
				log(1, "Truncating table is failed, ERROR: {0}",
						new Object[] { StringUtil.getMessage(e) });
			}
		}
	}

	private String buildLimitQuery(SqlStatement statement, DatabaseInfo dialect,
			SqlNodeVisitor visitor) throws Exception {
		// Non-select statements and selects with neither bound positive fall through to plain
		// rendering at the end.
		BoundedRowSet bounds = statement.asSelect();
		DatabaseDriver driver = DatabaseDriver.create(visitor);
		driver.setOptions(dialect);
		if (bounds != null) {
			// The inner query numbers rows with ROWNUM as "ROW_NUMBER". The outer column list
			// comes from buildAliasedColumns, so it names columns of the wrapped result.
			String query = "SELECT {0} FROM ( SELECT \"SQL\".*, ROWNUM \"ROW_NUMBER\" FROM ({1}) \"SQL\""
					+ " ) WHERE \"ROW_NUMBER\" {2}";
			// Upper is treated as a row count after the offset. For example, lower 10 and upper 5
			// give "ROW_NUMBER" > 10 and "ROW_NUMBER" <= 15, which is rows 11 to 15.
			if (bounds.getUpperIndex() > 0 && bounds.getLowerIndex() > 0) {
				String condition = "> " + bounds.getLowerIndex() + " and \"ROW_NUMBER\" <= "
						+ (bounds.getUpperIndex() + bounds.getLowerIndex());
				return StringUtil.formatMessage(query,
						new String[] {
							buildAliasedColumns(bounds.getColumns(), driver),
							driver.getSqlFromTree(statement.getTree()),
							condition });
			}
			if (bounds.getUpperIndex() > 0 || bounds.getLowerIndex() > 0) {
				if (bounds.getLowerIndex() > 0) {
					// With only an offset, for example lower 10, the condition is "> 10" with no
					// upper bound.
					String condition = "> " + bounds.getLowerIndex();
					return StringUtil.formatMessage(query,
							new String[] {
								buildAliasedColumns(bounds.getColumns(), driver),
								driver.getSqlFromTree(statement.getTree()),
								condition });
				}
				if (bounds.getUpperIndex() > 0) {
					// With only a limit, ROWNUM is compared directly, for example "<= 5", and the
					// column list is not rebuilt.
					String rownumQuery = "SELECT * FROM ( SELECT \"SQL\".* FROM ({0}) \"SQL\" ) WHERE ROWNUM {1}";
					String condition = "<= " + bounds.getUpperIndex();
					query = StringUtil.formatMessage(rownumQuery,
							new String[] {
								driver.getSqlFromTree(statement.getTree()),
								condition });
				}
				// Reached here only with a positive upper bound, so query already holds the rownum
				// form.
				return query;
			}
		}
		return driver.getSqlFromTree(statement.getTree());
	}

	private String buildMergeSql(String targetTable, String sourceTable,
			List<String> columnNames, int[] keyIndexes) throws Exception {
		// A aliases the target and B the source. For columns ID, NAME, QTY with key index 0, this
		// gives ON (A.ID=B.ID), UPDATE SET A.NAME=B.NAME,A.QTY=B.QTY, and INSERT of all three from
		// B, with each name passed through quoteIdentifier.
		StringBuilder onBuilder = new StringBuilder();
		StringBuilder updateBuilder = new StringBuilder();
		StringBuilder insertBuilder = new StringBuilder();
		StringBuilder valuesBuilder = new StringBuilder();
		for (int i = 0; i < columnNames.size(); i++) {
			String columnName = columnNames.get(i);
			if (insertBuilder.length() > 0) {
				insertBuilder.append(",");
			}
			insertBuilder.append(quoteIdentifier(columnName));
			boolean isKey = false;
			for (int k = 0; k < keyIndexes.length; k++) {
				if (keyIndexes[k] != i) {
					continue;
				}
				isKey = true;
				if (onBuilder.length() > 0) {
					onBuilder.append(" AND ");
				}
				onBuilder.append("A.").append(quoteIdentifier(columnName)).append("=B.")
						.append(quoteIdentifier(columnName));
				break;
			}
			if (!isKey) {
				if (updateBuilder.length() > 0) {
					updateBuilder.append(",");
				}
				updateBuilder.append("A.").append(quoteIdentifier(columnName)).append("=B.")
						.append(quoteIdentifier(columnName));
			}
			if (valuesBuilder.length() > 0) {
				valuesBuilder.append(",");
			}
			valuesBuilder.append("B.").append(quoteIdentifier(columnName));
		}
		// The WHEN MATCHED clause is left out when every column is a key, because there is then
		// nothing to update.
		return "MERGE /*+ APPEND */ INTO " + targetTable + " A USING " + sourceTable + " B ON (" + onBuilder.toString() + ")"
				+ (updateBuilder.length() > 0 ? " WHEN MATCHED THEN UPDATE SET " + updateBuilder.toString() : "")
				+ " WHEN NOT MATCHED THEN INSERT (" + insertBuilder.toString() + ") VALUES (" + valuesBuilder.toString() + ")";
	}

	public static boolean isOracleOciDriver(String driverName) {
		// Null or empty names return false. Otherwise the name is compared with the class name
		// createDriver loads.
		return !StringUtil.isEmpty(driverName)
				&& StringUtil.equalsIgnoreCaseDefault(driverName,
						"cdata.jdbc.oracleoci.OracleOciDriver");
	}

	private String buildAliasedColumns(CloneableList<NamedTypeBase> columns,
			DatabaseDriver driver)
			throws Exception {
		CloneableList aliasedColumns = new CloneableList(columns.size());
		for (NamedTypeBase column : columns) {
			// A NotNullCriteria anywhere discards the columns collected so far and leaves it as
			// the only entry.
			if (!(column instanceof NotNullCriteria)) {
				// ExpressionWrapper columns are kept unchanged.
				if (column instanceof ExpressionWrapper) {
					aliasedColumns.add(column);
					continue;
				}
				// Plain columns are re-emitted by alias when present, otherwise by name, so the
				// outer query refers to them as the inner query exposes them.
				if (!(column instanceof FunctionCallExpr)
						&& !(column instanceof NullableCondition)
						&& !(column instanceof WrappedColumn)) {
					if (column.hasAlias()) {
						aliasedColumns.add(new NamedColumn(column.getAlias()));
						continue;
					}
					aliasedColumns.add(new NamedColumn(column.getName()));
					continue;
				}
				// Function, NullableCondition and WrappedColumn entries can be referenced only
				// through an alias. Without one, the query is rejected.
				if (column.hasAlias()) {
					aliasedColumns.add(new NamedColumn(column.getAlias()));
					continue;
				}
				throw new FunctionException(
						"RealDb", "The function column or sub-query column or expression "
								+ "column requires an alias when the query contains a limit or offset clause");
			}
			aliasedColumns.clear();
			aliasedColumns.add(new NotNullCriteria());
			break;
		}
		return driver.getSqlFromXqbs(aliasedColumns);
	}
}
