package SelveVik;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * The base of the data-access classes that talk JDBC to another database: it opens and keeps the
 * JDBC connection, reads the connection settings, logs for the user connection and quotes and
 * normalizes identifiers by the target's case rules. Subclasses give the driver, the connection
 * string and the dialect details.
 */
public abstract class AbstractDbDataAccess implements SessionOptions, PlanFactory {

	/** The user's connection: where the connection settings and the logger come from. */
	protected ConnectionView dataConnection;

	/** The dialect's settings and capabilities (see getSettings). */
	protected DataAccessCapabilities capabilities;

	/** The open JDBC connection, or null before the first open. */
	protected Connection connection;

	/** The JDBC driver the connection was opened through. */
	protected SqlValue driver;

	/** How the target stores and quotes unquoted identifiers; read from the server on open. */
	protected DatabaseInfo identifierCaseRules = DatabaseInfo.DEFAULT.copy();

	/** Rewrites queries for the target before they are rendered; null when none is needed. */
	protected SchemaQualifyingRewriter queryProcessor;

	/** The longest identifier the target takes; -1 when there is no limit. */
	protected int maxNameLength = -1;

	/** The query timeout in seconds; 0 waits without limit. */
	protected int queryTimeout;

	/** The rows the driver fetches at a time; 0 leaves the driver's default. */
	protected int fetchSize;

	/** Set once the auto-commit state has been read from a newly opened connection. */
	protected boolean autoCommitLoaded;

	/** The auto-commit state of the connection when it was opened. */
	protected boolean autoCommit;

	/** Whether date-times are stored as GMT on the target. */
	protected boolean storeGmtDateTime;

	/** Whether text values compare case-sensitively on the target. */
	protected boolean caseSensitive;

	/** The id of the user's connection that this data access works for; goes in the log lines. */
	protected String userConnectionId;

	/** The pooling driver named before a "pooling://" connection string; null to connect through the target's own driver. */
	protected String driverOption;

	/** The settings of the open connection (see getConnectionSettings). */
	protected Hashtable attributes = new Hashtable();

	/** The mode the session was last set to; 0 until setMode is called. */
	protected int mode;

	/** The log level a dialect sets for its connection on open (the Oracle OCI one sets 1); nothing reads it yet. */
	protected int logLevel;

	protected AbstractDbDataAccess(ConnectionView metadataSource) {
		this.dataConnection = metadataSource;
	}

	/**
	 * The dialect's settings and capabilities: one object per data access, which subclasses take
	 * from here and change.
	 */
	public DataAccessCapabilities getSettings() {
		if (this.capabilities == null)
			this.capabilities = new DataAccessCapabilities();
		return this.capabilities;
	}

	/** The name of the target database product. */
	public abstract String getDbName();

	/** The JDBC connection string built from the connection settings; null to take the "url" setting. */
	protected abstract String buildConnectionString(HashMap<String, String> connectionSettings) throws Exception;

	/**
	 * The JDBC driver for the connection. Subclasses name the two strings in either order; the base
	 * passes the driver name first, then the connection string.
	 */
	protected abstract SqlValue createDriver(String driverName, String connectionString, HashMap<String, String> connectionSettings) throws Exception;

	/** The query rewriter for the target, or null when queries go as they are. */
	protected SchemaQualifyingRewriter createQueryProcessor() {
		return null;
	}

	/** The value of a connection setting by its name, or null. */
	public String getProperty(String name) {
		return this.dataConnection.getProperty(name);
	}

	public String getConnectionProperty(String name) {
		return getProperty(name);
	}

	public String getDriverOption(String name) {
		return getProperty(name);
	}

	public String getOption(String name) {
		return getProperty(name);
	}

	/**
	 * The settings of the connection string, keys in lower case: a JDBC URL ("jdbc:...") goes
	 * through parseOptions, anything else is read as key=value pairs.
	 */
	protected HashMap<String, String> getConnectionSettings() throws Exception {
		HashMap<String, String> settings = new HashMap<String, String>();
		String connectionString = getProperty("connectionstring");
		if (connectionString == null)
			return settings;
		Hashtable parsed = connectionString.regionMatches(true, 0, "jdbc:", 0, 5)
				? parseOptions(connectionString) : ConnectionStringParser.parse(connectionString);
		for (Object key : parsed.keySet())
			settings.put(key.toString().toLowerCase(), String.valueOf(parsed.get(key)));
		return settings;
	}

	/**
	 * Splits a JDBC URL into its settings: the part before the first ';' goes under "file", the
	 * key=value pairs after it are added as they are. Dialects with another URL form override it.
	 */
	protected Hashtable parseOptions(String connectionString) throws Exception {
		int index = connectionString.indexOf(';');
		Hashtable options = index != -1 && index + 1 < connectionString.length()
				? ConnectionStringParser.parse(connectionString.substring(index + 1)) : new Hashtable();
		options.put("file", index == -1 ? connectionString : connectionString.substring(0, index));
		return options;
	}

	/**
	 * The data access this one works through (MariaDB over the MySQL context); null when it talks to
	 * its target itself. Dialects that have one hand it their SQL text.
	 */
	protected AbstractDbDataAccess parent;

	protected void setDataAccess(AbstractDbDataAccess parent) {
		this.parent = parent;
	}

	public AbstractDbDataAccess getParent() {
		return this.parent;
	}

	public void setDriverOption(String driverOption) {
		this.driverOption = driverOption;
	}

	/** Opens the connection unless one is open. */
	public void open() throws Exception {
		openConnection(false);
	}

	public void setMode(int newMode) {
		this.mode = newMode;
	}

	public int getMode() {
		return this.mode;
	}

	/** The settings of the open connection, keys in lower case; empty before the first open. */
	public Hashtable getAttributes() {
		return this.attributes;
	}

	public String getUserConnectionId() {
		return this.userConnectionId;
	}

	public void setUserConnectionId(String userConnectionId) {
		this.userConnectionId = userConnectionId;
	}

	public ConnectionLogger getLogger() {
		return this.dataConnection.getConnectionLogger();
	}

	/** The auto-commit state, as DbUtils and the transfers read it (see TestDataAccess). */
	public boolean isConnected() throws Exception {
		return getAutoCommit();
	}

	private boolean isOpen() throws Exception {
		return this.connection != null && !this.connection.isClosed();
	}

	/** Opens the connection unless one is open. */
	public void ensureConnected() throws Exception {
		if (!isOpen())
			openConnection(false);
	}

	/** The open JDBC connection; opens it first when needed. */
	public Connection getConnection() throws Exception {
		ensureConnected();
		return this.connection;
	}

	/**
	 * Opens the JDBC connection through the subclass's driver and reads the target's identifier
	 * rules and auto-commit state from it.
	 *
	 * @param force true to open a new connection even when one is open
	 */
	protected void openConnection(boolean force) throws Exception {
		if (!force && isOpen())
			return;

		// The cache connection passes the driver under "providername" and the connection under
		// "connectionstring" (a JDBC URL, or settings the dialect builds its URL from).
		HashMap<String, String> settings = getConnectionSettings();
		String connectionString = getProperty("connectionstring");
		if (connectionString == null || !connectionString.regionMatches(true, 0, "jdbc:", 0, 5))
			connectionString = buildConnectionString(settings);
		this.attributes = new Hashtable(settings);
		this.driver = this.driverOption != null ? SqlValue.createForName(this.driverOption)
				: createDriver(getProperty("providername"), connectionString, settings);
		if (this.driver == null)
			throw new SQLException("No JDBC driver for " + getDbName() + ".");

		Properties properties = new Properties();
		String user = settings.containsKey("user") ? settings.get("user") : getProperty("user");
		String password = settings.containsKey("password") ? settings.get("password") : getProperty("password");
		if (user != null)
			properties.setProperty("user", user);
		if (password != null)
			properties.setProperty("password", password);

		Connection previous = this.connection;
		this.connection = this.driver.connect(connectionString, getClass().getClassLoader(), properties);
		if (previous != null && previous != this.connection) {
			try {
				previous.close();
			} catch (SQLException ex) {
				logMessage("Closing the previous connection failed. " + ex.getMessage(), 5);
			}
		}

		java.sql.DatabaseMetaData meta = this.connection.getMetaData();
		DatabaseInfo rules = this.identifierCaseRules.copy();
		rules.setStoresUpperCaseIdentifiers(meta.storesUpperCaseIdentifiers());
		rules.setStoresLowerCaseIdentifiers(meta.storesLowerCaseIdentifiers());
		String quote = meta.getIdentifierQuoteString();
		if (quote != null && quote.trim().length() > 0)
			rules.setQuoteFormat(quote.trim() + "%s" + quote.trim());
		this.identifierCaseRules = rules;
		// The dialect writes names in the case the target keeps them in (the dialect's own rules,
		// getDatabaseInfo), the case the metadata lookups ask for them in.
		DatabaseInfo caseRules = getDatabaseInfo();
		DatabaseInfo dialectKind = this.driver.getDialectKind().copy();
		dialectKind.setStoresUpperCaseIdentifiers(caseRules.storesUpperCaseIdentifiers());
		dialectKind.setStoresLowerCaseIdentifiers(caseRules.storesLowerCaseIdentifiers());
		this.driver.setDialectKind(dialectKind);
		int maxTableName = meta.getMaxTableNameLength();
		if (this.maxNameLength == -1 && maxTableName > 0)
			this.maxNameLength = maxTableName;

		// Settings the cache connection passes along with the connection string.
		this.storeGmtDateTime = StringUtil.parseBooleanStrict(getProperty("storegmtdatetime"), this.storeGmtDateTime);
		this.caseSensitive = StringUtil.parseBooleanStrict(getProperty("storevalueascaesensitive"), this.caseSensitive);
		this.queryTimeout = StringUtil.parseInt(getProperty("commandtimeout"), this.queryTimeout);
		int nameLimit = StringUtil.parseInt(getProperty("tablenamemaxsize"), 0);
		if (nameLimit > 0)
			this.maxNameLength = nameLimit;

		this.autoCommit = this.connection.getAutoCommit();
		this.autoCommitLoaded = true;
		this.queryProcessor = createQueryProcessor();
	}

	/** The server's major and minor version (see getServerVersion); null until read. */
	protected Pair serverVersion;

	/** The server's major and minor version, read once from the connection's metadata. */
	public Pair getServerVersion() throws Exception {
		if (this.serverVersion == null) {
			java.sql.DatabaseMetaData meta = getConnection().getMetaData();
			this.serverVersion = new Pair(meta.getDatabaseMajorVersion(), meta.getDatabaseMinorVersion());
		}
		return this.serverVersion;
	}

	/** The target's identifier and capability rules. */
	public DatabaseInfo getDatabaseInfo() throws Exception {
		return this.identifierCaseRules;
	}

	public boolean getAutoCommit() throws Exception {
		ensureConnected();
		return this.connection.getAutoCommit();
	}

	public void setAutoCommit(boolean autoCommit) throws Exception {
		ensureConnected();
		this.connection.setAutoCommit(autoCommit);
	}

	/** Ends the transaction and keeps its changes. */
	public void resetSession() throws Exception {
		if (isOpen() && !this.connection.getAutoCommit())
			this.connection.commit();
	}

	/** Ends the transaction and drops its changes. */
	public void rollback() throws Exception {
		if (isOpen() && !this.connection.getAutoCommit())
			this.connection.rollback();
	}

	public void abort() throws Exception {
		rollback();
	}

	/** Logs a message at a level (0 error .. 5 debug) for this user connection. */
	public void logMessage(String message, int level) {
		log(level, message);
	}

	public void log(int level, String format, Object... parameters) {
		logTo(level, LogCategory.SQL.forConnection(getUserConnectionId()), format, parameters);
	}

	public void log(int level, TextAppender category, String format, Object... parameters) {
		logTo(level, category, format, parameters);
	}

	public void logTo(int level, TextAppender category, String format, Object... parameters) {
		ConnectionLogger logger = getLogger();
		if (logger != null && logger.isLoggable(level, category))
			logger.logMessage(level, category, format, parameters);
	}

	/** The name quoted as the target quotes identifiers. */
	public String quoteIdentifier(String name) {
		return this.identifierCaseRules.quoteIdentifier(name);
	}

	/** An unquoted name in the case the target stores it in. */
	public String normalizeIdentifier(String name) {
		return this.identifierCaseRules.resolveCase(name);
	}

	/** Refuses a connection URL that starts with none of the dialect's prefixes (ignoring case). */
	protected static void checkUrlPrefix(String url, String[] prefixes) throws Exception {
		if (url != null && prefixes != null) {
			for (String prefix : prefixes) {
				if (prefix != null && url.regionMatches(true, 0, prefix, 0, prefix.length()))
					return;
			}
		}
		throw new SQLException("The connection string must start with " + StringUtil.join(prefixes, " or ") + ".");
	}

	/**
	 * A name with the quotes of the rules taken off (a doubled closing quote inside stands for
	 * one); a name not quoted that way is returned as it is.
	 */
	public static String unquoteIdentifier(String name, DatabaseInfo rules) {
		if (name == null || rules == null)
			return name;
		String[] markers = rules.getQuoteMarkers();
		String open = markers[0];
		String close = markers[1];
		if (open.length() == 0 || close.length() == 0 || name.length() < open.length() + close.length()
				|| !name.startsWith(open) || !name.endsWith(close))
			return name;
		return name.substring(open.length(), name.length() - close.length()).replace(close + close, close);
	}

	/** The text after the first of the prefixes it starts with (ignoring case), else the text. */
	protected static String stripPrefix(String text, String[] prefixes) {
		if (text == null || prefixes == null)
			return text;
		for (String prefix : prefixes) {
			if (prefix != null && text.regionMatches(true, 0, prefix, 0, prefix.length()))
				return text.substring(prefix.length());
		}
		return text;
	}

	/**
	 * The quoted catalog.schema.table name of a table node, in the case the target stores names in
	 * (as the written SQL folds them); the node keeps the catalog in its schema, the schema in its
	 * table and the table in its name. Empty parts are left out.
	 */
	public String getFullTableName(TableSource table) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String part : new String[] { table.getSchema(), table.getTable(), table.getName() }) {
			if (part == null || part.length() == 0)
				continue;
			if (sb.length() > 0)
				sb.append('.');
			sb.append(quoteIdentifier(normalizeIdentifier(part)));
		}
		return sb.toString();
	}
	/** The name cut to at most maxLength characters; a maxLength of 0 or less keeps it whole. */
	public static String truncateName(String name, int maxLength) {
		if (name == null || maxLength <= 0 || name.length() <= maxLength)
			return name;
		return name.substring(0, maxLength);
	}

	/** The table node with its table name cut to at most maxLength characters. */
	public static TableSource truncateTable(TableSource table, int maxLength) {
		if (table == null)
			return null;
		String name = truncateName(table.getName(), maxLength);
		if (name == null || name.equals(table.getName()))
			return table;
		return TableSource.builderOf(table.getSchema(), table.getTable(), name)
				.setAlias(table.getAlias())
				.setValue(table.getValue())
				.setFilter(table.getFilter())
				.setParent(table.getParent())
				.setNestedQuery(table.getNestedQuery())
				.setAppliedFunction(table.getAppliedFunction())
				.setCondition(table.getCondition())
				.setColumns(table.getColumns())
				.setHints(table.getHints())
				.build();
	}

	/**
	 * The table node with its name cut to the target's limit. Subclasses that take removeSchema
	 * also drop the catalog and schema; the base keeps them.
	 */
	public TableSource truncateTableName(TableSource table, boolean removeSchema) {
		return truncateTable(table, this.maxNameLength);
	}
	/** Sets the statement's timeout in seconds; 0 or less leaves the driver's default. */
	public void setQueryTimeout(Statement statement, int timeout) throws Exception {
		if (timeout > 0)
			statement.setQueryTimeout(timeout);
	}

	/**
	 * Runs a query on the connection, the parameters bound in order to its '?' markers; the reader
	 * closes the statement with the result set.
	 */
	public ResultSetReader executeSimpleQuery(String sql, SqlParameterList parameters) throws Exception {
		ensureConnected();
		log(5, "Executing query: {0}", sql);
		PreparedStatement statement = this.connection.prepareStatement(sql);
		try {
			setQueryTimeout(statement, this.queryTimeout);
			bindParameters(statement, parameters);
			return new ResultSetReader(statement, statement.executeQuery());
		} catch (Exception ex) {
			statement.close();
			throw ex;
		}
	}

	/** Binds the parameters in order, each with its own SQL type and scale. */
	protected void bindParameters(PreparedStatement statement, SqlParameterList parameters) throws Exception {
		if (parameters == null)
			return;
		for (int i = 0; i < parameters.size(); i++) {
			SqlParameter parameter = parameters.get(i);
			setParam(statement, i + 1, parameter.getName(), parameter.getSqlType(),
					convertValue(parameter.getValue(), parameter.getSqlType(), parameter.getScale()), parameter.getScale());
		}
	}

	/** Binds one parameter (index counted from 1) with its SQL type and scale; dialects override it for their driver. */
	protected void setParam(PreparedStatement statement, int index, String name, int dataType, Object value, int scale) throws Exception {
		if (value == null)
			statement.setNull(index, dataType);
		else
			statement.setObject(index, value, dataType, scale);
	}
	/** The SQL text of a statement tree in the driver's dialect, with the target's identifier rules. */
	public String buildSqlText(ResultNode statement) throws Exception {
		DatabaseDriver writer = DatabaseDriver.create(this.driver == null ? null : this.driver.getTypeMapping());
		writer.setOptions(this.identifierCaseRules);
		return writer.toSql(statement);
	}

	// ---- metadata, read through the JDBC driver's DatabaseMetaData ----

	/** The catalog of a metadata row (TABLE_CAT). */
	protected String readCatalog(ResultSetReader reader) throws Exception {
		return reader.getStringOrDefault("TABLE_CAT", null);
	}

	/** The schema of a metadata row (TABLE_SCHEM). */
	protected String readSchema(ResultSetReader reader) throws Exception {
		return reader.getStringOrDefault("TABLE_SCHEM", null);
	}

	/** The catalog of a getProcedures row (PROCEDURE_CAT). */
	protected String readProcedureCatalog(ResultSetReader reader) throws Exception {
		return reader.getStringOrDefault("PROCEDURE_CAT", null);
	}

	/** The catalog and the schema the connection works in: { catalog, schema }. */
	protected String[] queryCatalogSchemaNames() throws Exception {
		Connection conn = getConnection();
		return new String[] { conn.getCatalog(), conn.getSchema() };
	}

	protected String[] getCatalogSchemaNames() throws Exception {
		return queryCatalogSchemaNames();
	}

	/** The catalog of a getSchemas row, which names it TABLE_CATALOG. */
	protected String readTableCatalog(ResultSetReader reader) throws Exception {
		return reader.getStringOrDefault("TABLE_CATALOG", null);
	}

	public CatalogEntry[] getCatalogs() throws Exception {
		ensureConnected();
		logMessage("Invoking getCatalogs()", 5);
		return readCatalogs(new ResultSetReader(this.connection.getMetaData().getCatalogs()));
	}

	/** The catalogs of a getCatalogs result. */
	protected CatalogEntry[] readCatalogs(ResultSetReader reader) throws Exception {
		List<CatalogEntry> catalogs = new ArrayList<CatalogEntry>();
		try {
			while (reader.next())
				catalogs.add(new CatalogEntry(readCatalog(reader), null));
		} finally {
			reader.close();
		}
		return catalogs.toArray(new CatalogEntry[catalogs.size()]);
	}

	public NameList[] getSchemas(String catalog) throws Exception {
		ensureConnected();
		logMessage(StringUtil.formatMessage("Invoking getSchemas({0})", new String[] { catalog }), 5);
		return readSchemaInfo(new ResultSetReader(this.connection.getMetaData().getSchemas(catalog, null)), catalog);
	}

	/** The schemas of a getSchemas result; a row without a catalog takes the one asked for. */
	protected NameList[] readSchemas(ResultSetReader reader, String catalog) throws Exception {
		return readSchemaInfo(reader, catalog);
	}

	protected NameList[] readSchemaInfo(ResultSetReader reader, String catalog) throws Exception {
		List<NameList> schemas = new ArrayList<NameList>();
		try {
			while (reader.next()) {
				String rowCatalog = readTableCatalog(reader);
				schemas.add(new NameList(rowCatalog == null ? catalog : rowCatalog, readSchema(reader), null));
			}
		} finally {
			reader.close();
		}
		return schemas.toArray(new NameList[schemas.size()]);
	}

	/** The tables and views that match; types null lists both. */
	public Table[] getTables(String catalog, String schema, String table, String[] types) throws Exception {
		ensureConnected();
		List<Table> tables = new ArrayList<Table>();
		boolean all = types == null || types.length == 0;
		for (int pass = 0; pass < 2; pass++) {
			boolean listTables = pass == 0;
			String type = listTables ? "TABLE" : "VIEW";
			if (!all && !containsIgnoreCase(types, type))
				continue;
			for (Table entry : getTables(catalog, schema, table, listTables))
				tables.add(entry);
		}
		return tables.toArray(new Table[tables.size()]);
	}

	/** The tables (listTables true) or the views that match. */
	protected Table[] getTables(String catalog, String schema, String table, boolean listTables) throws Exception {
		ensureConnected();
		logMessage(StringUtil.formatMessage("Invoking getTables({0}, {1}, {2})", new String[] { catalog, schema, table }), 5);
		ResultSet resultSet = this.connection.getMetaData().getTables(catalog, schema, table, new String[] { listTables ? "TABLE" : "VIEW" });
		return readTables(new ResultSetReader(resultSet), catalog, schema, listTables);
	}

	protected Table[] readTables(ResultSetReader reader, String catalog, String schema, boolean listTables) throws Exception {
		List<Table> tables = new ArrayList<Table>();
		try {
			while (reader.next()) {
				String rowCatalog = readCatalog(reader);
				String rowSchema = readSchema(reader);
				tables.add(new Table(rowCatalog == null ? catalog : rowCatalog, rowSchema == null ? schema : rowSchema,
						reader.getString("TABLE_NAME"), listTables ? "TABLE" : "VIEW", null,
						reader.getStringOrDefault("REMARKS", null), false, null));
			}
		} finally {
			reader.close();
		}
		return tables.toArray(new Table[tables.size()]);
	}

	/** The columns of the tables that match, in the driver's order; key columns are marked. */
	public ColumnDescriptor[] getColumns(String catalog, String schema, String table, String column) throws Exception {
		ensureConnected();
		logMessage(StringUtil.formatMessage("Invoking getColumns({0}, {1}, {2})", new String[] { catalog, schema, table }), 5);
		java.sql.DatabaseMetaData meta = this.connection.getMetaData();
		List<String> keys = table != null ? getPrimaryKeyNames(catalog, schema, table) : new ArrayList<String>();
		return readColumns(new ResultSetReader(meta.getColumns(catalog, schema, table, column)), keys, catalog, schema, table);
	}

	/** The names of a table's primary key columns. */
	List<String> getPrimaryKeyNames(String catalog, String schema, String table) throws Exception {
		List<String> keys = new ArrayList<String>();
		ResultSetReader keyReader = new ResultSetReader(this.connection.getMetaData().getPrimaryKeys(catalog, schema, table));
		try {
			while (keyReader.next())
				keys.add(keyReader.getString("COLUMN_NAME"));
		} finally {
			keyReader.close();
		}
		return keys;
	}

	/** The columns of a getColumns result; the named key columns are marked. */
	protected ColumnDescriptor[] readColumns(ResultSetReader reader, List<String> keys, String catalog, String schema, String table) throws Exception {
		List<ColumnDescriptor> columns = new ArrayList<ColumnDescriptor>();
		try {
			while (reader.next())
				columns.add(readColumnInfo(reader, keys, catalog, schema, table));
		} finally {
			reader.close();
		}
		return columns.toArray(new ColumnDescriptor[columns.size()]);
	}

	/** One column of a getColumns result. */
	protected ColumnDescriptor readColumnInfo(ResultSetReader reader, List<String> keys, String catalog, String schema, String table) throws Exception {
		String columnName = reader.getString("COLUMN_NAME");
		String typeName = reader.getString("TYPE_NAME");
		int rawType = reader.getIntOrDefault("DATA_TYPE", -99);
		int dataType = mapDataType(rawType);
		int size = reader.getIntOrDefault("COLUMN_SIZE", 2000);
		List<String> extras = new ArrayList<String>();
		extras.add("SystemDataType");
		extras.add(typeName);
		extras.add("isSearchable");
		extras.add(formatBoolean(rawType, typeName));
		return new ColumnDescriptor(reader.getInt("ORDINAL_POSITION"), reader.getStringOrDefault("TABLE_CAT", catalog),
				reader.getStringOrDefault("TABLE_SCHEM", schema), reader.getStringOrDefault("TABLE_NAME", table), columnName,
				dataType, 0, size, ColumnConverter.getAdjustedLength(dataType, size), reader.getIntOrDefault("DECIMAL_DIGITS", 0),
				StringUtil.parseBooleanStrict(reader.getStringOrDefault("IS_GENERATEDCOLUMN", null), false), true, false,
				StringUtil.parseBooleanStrict(reader.getStringOrDefault("IS_NULLABLE", null), reader.getIntOrDefault("NULLABLE", 1) == 1),
				false, keys != null && keys.contains(columnName),
				StringUtil.parseBooleanStrict(reader.getStringOrDefault("IS_AUTOINCREMENT", null), false),
				reader.getStringOrDefault("REMARKS", null), null, extras);
	}

	/**
	 * The isSearchable flag of a column, as text: long text, binary and LOB columns can't stand in
	 * a WHERE clause.
	 */
	protected String formatBoolean(int dataType, String typeName) {
		switch (dataType) {
		case java.sql.Types.LONGVARCHAR:
		case java.sql.Types.LONGNVARCHAR:
		case java.sql.Types.LONGVARBINARY:
		case java.sql.Types.BLOB:
		case java.sql.Types.CLOB:
		case java.sql.Types.NCLOB:
		case java.sql.Types.SQLXML:
			return StringUtil.formatBoolean(false);
		default:
			return StringUtil.formatBoolean(true);
		}
	}

	public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
		ensureConnected();
		logMessage(StringUtil.formatMessage("Invoking getPrimaryKeys({0}, {1}, {2})", new String[] { catalog, schema, table }), 5);
		return readPrimaryKeys(new ResultSetReader(this.connection.getMetaData().getPrimaryKeys(catalog, schema, table)), schema, table);
	}

	/** The key columns of a getPrimaryKeys result; schema and table stand in where a row has none. */
	protected PrimaryKeyInfo[] readPrimaryKeys(ResultSetReader reader, String schema, String table) throws Exception {
		List<PrimaryKeyInfo> keys = new ArrayList<PrimaryKeyInfo>();
		try {
			while (reader.next())
				keys.add(readPrimaryKey(reader, schema, table));
		} finally {
			reader.close();
		}
		return keys.toArray(new PrimaryKeyInfo[keys.size()]);
	}

	protected PrimaryKeyInfo readPrimaryKey(ResultSetReader reader, String schema, String table) throws Exception {
		String rowSchema = readSchema(reader);
		return new PrimaryKeyInfo(reader.getShort("KEY_SEQ"), reader.getStringOrDefault("PK_NAME", null), readCatalog(reader),
				rowSchema == null ? schema : rowSchema, reader.getStringOrDefault("TABLE_NAME", table), reader.getString("COLUMN_NAME"), null);
	}

	/**
	 * The foreign keys of a table: mode 0 lists the keys it holds (imported), any other mode the
	 * keys of other tables that point at it (exported).
	 */
	public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int mode) throws Exception {
		ensureConnected();
		logMessage(StringUtil.formatMessage("Invoking getForeignKeys({0}, {1}, {2}, {3})", new String[] { catalog, schema, table, mode + "" }), 5);
		java.sql.DatabaseMetaData meta = this.connection.getMetaData();
		return readForeignKeys(new ResultSetReader(mode == 0 ? meta.getImportedKeys(catalog, schema, table) : meta.getExportedKeys(catalog, schema, table)), schema, table);
	}

	/** The rows of a getImportedKeys / getExportedKeys result. */
	protected ForeignKeyInfo[] readForeignKeys(ResultSetReader reader, String schema, String table) throws Exception {
		List<ForeignKeyInfo> keys = new ArrayList<ForeignKeyInfo>();
		try {
			while (reader.next())
				keys.add(readForeignKey(reader, schema, table));
		} finally {
			reader.close();
		}
		return keys.toArray(new ForeignKeyInfo[keys.size()]);
	}

	protected ForeignKeyInfo readForeignKey(ResultSetReader reader, String schema, String table) throws Exception {
		return new ForeignKeyInfo(reader.getShort("KEY_SEQ"), reader.getStringOrDefault("PKTABLE_CAT", null),
				reader.getStringOrDefault("PKTABLE_SCHEM", null), reader.getString("PKTABLE_NAME"), reader.getString("PKCOLUMN_NAME"),
				reader.getStringOrDefault("FKTABLE_CAT", null), reader.getStringOrDefault("FKTABLE_SCHEM", null),
				reader.getString("FKTABLE_NAME"), reader.getString("FKCOLUMN_NAME"), reader.getStringOrDefault("PK_NAME", null),
				reader.getStringOrDefault("FK_NAME", null), reader.getIntOrDefault("DEFERRABILITY", java.sql.DatabaseMetaData.importedKeyNotDeferrable), null);
	}

	/** The index columns of a table (unique and non-unique indexes, approximate statistics). */
	public ColumnInfo[] getIndexes(String catalog, String schema, String table) throws Exception {
		ensureConnected();
		logMessage(StringUtil.formatMessage("Invoking getIndexes({0}, {1}, {2})", new String[] { catalog, schema, table }), 5);
		java.sql.DatabaseMetaData meta = this.connection.getMetaData();
		List<String> keys = new ArrayList<String>();
		ResultSetReader keyReader = new ResultSetReader(meta.getPrimaryKeys(catalog, schema, table));
		try {
			while (keyReader.next())
				keys.add(keyReader.getString("PK_NAME"));
		} finally {
			keyReader.close();
		}
		ResultSetReader reader = new ResultSetReader(meta.getIndexInfo(catalog, schema, table, false, true));
		List<ColumnInfo> indexes = new ArrayList<ColumnInfo>();
		try {
			while (reader.next()) {
				String indexName = reader.getStringOrDefault("INDEX_NAME", null);
				// Table statistics rows carry no index.
				if (indexName == null)
					continue;
				String rowSchema = readSchema(reader);
				indexes.add(new ColumnInfo(readCatalog(reader), rowSchema == null ? schema : rowSchema, reader.getStringOrDefault("TABLE_NAME", table),
						indexName, reader.getStringOrDefault("COLUMN_NAME", null), !reader.getBooleanOrDefault("NON_UNIQUE", true),
						keys.contains(indexName), reader.getIntOrDefault("TYPE", java.sql.DatabaseMetaData.tableIndexOther),
						reader.getStringOrDefault("ASC_OR_DESC", null), reader.getIntOrDefault("ORDINAL_POSITION", 0), null));
			}
		} finally {
			reader.close();
		}
		return indexes.toArray(new ColumnInfo[indexes.size()]);
	}

	/** The stored procedures that match. */
	public RoutineMetadata[] getProcedures(String catalog, String schema, String procedure) throws Exception {
		ensureConnected();
		logMessage(StringUtil.formatMessage("Invoking getProcedures({0}, {1})", new String[] { catalog, schema }), 5);
		return readProcedureInfo(new ResultSetReader(this.connection.getMetaData().getProcedures(catalog, schema, procedure)), catalog, schema, procedure);
	}

	protected RoutineMetadata[] readProcedureInfo(ResultSetReader reader, String catalog, String schema, String procedure) throws Exception {
		List<RoutineMetadata> procedures = new ArrayList<RoutineMetadata>();
		try {
			while (reader.next())
				procedures.add(readProcedure(reader, catalog, schema));
		} finally {
			reader.close();
		}
		return procedures.toArray(new RoutineMetadata[procedures.size()]);
	}

	/** The procedure of the current getProcedures row; catalog and schema stand in where the row has none. */
	protected RoutineMetadata readProcedure(ResultSetReader reader, String catalog, String schema) throws Exception {
		String rowSchema = reader.getStringOrDefault("PROCEDURE_SCHEM", schema);
		String rowCatalog = readProcedureCatalog(reader);
		return new RoutineMetadata(rowSchema, rowCatalog == null ? catalog : rowCatalog,
				reader.getString("PROCEDURE_NAME"), "PROCEDURE", reader.getStringOrDefault("REMARKS", null), null);
	}

	/** The parameters of the stored procedures that match. */
	public ProcedureColumn[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception {
		ensureConnected();
		logMessage(StringUtil.formatMessage("Invoking getProcedureParameters({0}, {1}, {2})", new String[] { catalog, schema, procedure }), 5);
		return readProcedureParameters(new ResultSetReader(this.connection.getMetaData().getProcedureColumns(catalog, schema, procedure, null)), catalog, schema, procedure);
	}

	protected ProcedureColumn[] readProcedureParameters(ResultSetReader reader, String catalog, String schema, String procedure) throws Exception {
		List<ProcedureColumn> parameters = new ArrayList<ProcedureColumn>();
		try {
			while (reader.next())
				parameters.add(readProcedureParameterInfo(reader, catalog, schema, procedure));
		} finally {
			reader.close();
		}
		return parameters.toArray(new ProcedureColumn[parameters.size()]);
	}

	/** One parameter of a getProcedureColumns result, named [catalog].[schema].[procedure].[@parameter]. */
	protected ProcedureColumn readProcedureParameterInfo(ResultSetReader reader, String catalog, String schema, String procedure) throws Exception {
		String procedureName = reader.getStringOrDefault("PROCEDURE_NAME", procedure);
		String procedureSchema = reader.getStringOrDefault("PROCEDURE_SCHEM", schema);
		String parameter = reader.getString("COLUMN_NAME");
		int dataType = mapDataType(reader.getIntOrDefault("DATA_TYPE", -99));
		int size = reader.getIntOrDefault("LENGTH", 2000);
		return new ProcedureColumn(reader.getIntOrDefault("ORDINAL_POSITION", 0),
				StringUtil.formatMessage("[{0}].[{1}].[{2}].[@{3}]", new String[] { catalog, procedureSchema, procedureName, parameter }),
				catalog, procedureSchema, procedureName, parameter, reader.getIntOrDefault("COLUMN_TYPE", 0), dataType, size,
				ColumnConverter.getAdjustedLength(dataType, size), reader.getIntOrDefault("SCALE", 0),
				StringUtil.parseBooleanStrict(reader.getStringOrDefault("IS_NULLABLE", null), reader.getIntOrDefault("NULLABLE", 1) == 1),
				false, getDataTypeName(dataType), reader.getStringOrDefault("REMARKS", null), null);
	}

	/** The functions that match; JDBC lists them apart from procedures. */
	public RoutineMetadata[] getFunctions(String catalog, String schema, String function) throws Exception {
		ensureConnected();
		logMessage(StringUtil.formatMessage("Invoking getFunctions({0}, {1}, {2})", new String[] { catalog, schema, function }), 5);
		ResultSetReader reader = new ResultSetReader(this.connection.getMetaData().getFunctions(catalog, schema, function));
		List<RoutineMetadata> functions = new ArrayList<RoutineMetadata>();
		try {
			while (reader.next())
				functions.add(new RoutineMetadata(reader.getStringOrDefault("FUNCTION_SCHEM", schema), reader.getStringOrDefault("FUNCTION_CAT", catalog),
						reader.getString("FUNCTION_NAME"), "FUNCTION", reader.getStringOrDefault("REMARKS", null), null));
		} finally {
			reader.close();
		}
		return functions.toArray(new RoutineMetadata[functions.size()]);
	}

	/** The parameters of the functions that match. */
	public ProcedureColumn[] getFunctionParameters(String catalog, String schema, String function) throws Exception {
		ensureConnected();
		ResultSetReader reader = new ResultSetReader(this.connection.getMetaData().getFunctionColumns(catalog, schema, function, null));
		List<ProcedureColumn> parameters = new ArrayList<ProcedureColumn>();
		try {
			while (reader.next()) {
				String functionName = reader.getString("FUNCTION_NAME");
				String functionSchema = reader.getStringOrDefault("FUNCTION_SCHEM", schema);
				String parameter = reader.getString("COLUMN_NAME");
				int dataType = mapDataType(reader.getIntOrDefault("DATA_TYPE", -99));
				int size = reader.getIntOrDefault("LENGTH", 2000);
				parameters.add(new ProcedureColumn(reader.getIntOrDefault("ORDINAL_POSITION", 0),
						StringUtil.formatMessage("[{0}].[{1}].[{2}].[@{3}]", new String[] { catalog, functionSchema, functionName, parameter }),
						catalog, functionSchema, functionName, parameter, reader.getIntOrDefault("COLUMN_TYPE", 0), dataType, size,
						ColumnConverter.getAdjustedLength(dataType, size), reader.getIntOrDefault("SCALE", 0),
						StringUtil.parseBooleanStrict(reader.getStringOrDefault("IS_NULLABLE", null), reader.getIntOrDefault("NULLABLE", 1) == 1),
						false, getDataTypeName(dataType), reader.getStringOrDefault("REMARKS", null), null));
			}
		} finally {
			reader.close();
		}
		return parameters.toArray(new ProcedureColumn[parameters.size()]);
	}

	private static boolean containsIgnoreCase(String[] values, String value) {
		for (String item : values) {
			if (item != null && item.equalsIgnoreCase(value))
				return true;
		}
		return false;
	}

	// ---- data types ----

	/** The target's type table (NativeDataType entries) that DDL is built from. */
	protected Vector dataTypes;

	/** The dialect's type table; each entry maps a client SQL type to a native type. */
	protected abstract Vector createDataTypes() throws Exception;

	public Vector getDataTypes() throws Exception {
		if (this.dataTypes == null)
			this.dataTypes = createDataTypes();
		return this.dataTypes;
	}

	/** The SQL type code as reported to the client; dialects remap the codes their driver gives. */
	protected int mapDataType(int dataType) {
		return this.driver == null ? dataType : this.driver.mapSqlType(dataType);
	}

	/** The type code a value of this type is bound as; dialects without a type store it as another. */
	protected int normalizeInt(int dataType) {
		return dataType;
	}

	/** The JDBC type name of a type code ("VARCHAR", "UUID" for 66647). */
	public static String getSqlTypeName(int dataType) throws CodedException2 {
		if (dataType == 66647)
			return "UUID";
		try {
			return java.sql.JDBCType.valueOf(dataType).getName();
		} catch (IllegalArgumentException ex) {
			throw new FunctionException("DataType", "Unknown data type: " + dataType + ".");
		}
	}

	/** The JDBC type name of a type code, or "UNKNOWN". */
	public static String getDataTypeName(int dataType) {
		try {
			return getSqlTypeName(dataType);
		} catch (CodedException2 ex) {
			return "UNKNOWN";
		}
	}

	/** Whether values of the type code are unsigned (the JDBC integer codes are signed). */
	public static boolean isUnsignedType(int dataType) {
		return false;
	}

	/** Whether the type code is a date, a time or a timestamp. */
	public static boolean isDateTimeType(int dataType) {
		switch (dataType) {
		case java.sql.Types.DATE:
		case java.sql.Types.TIME:
		case java.sql.Types.TIMESTAMP:
		case java.sql.Types.TIME_WITH_TIMEZONE:
		case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
			return true;
		default:
			return false;
		}
	}

	/**
	 * The signed type code that holds every value of an integer type: an unsigned integer column
	 * takes the next wider type (an unsigned BIGINT a DECIMAL). Other types stay as they are.
	 */
	public static int toUnsignedType(int dataType, boolean unsigned) {
		if (!unsigned)
			return dataType;
		switch (dataType) {
		case java.sql.Types.TINYINT:
			return java.sql.Types.SMALLINT;
		case java.sql.Types.SMALLINT:
			return java.sql.Types.INTEGER;
		case java.sql.Types.INTEGER:
			return java.sql.Types.BIGINT;
		case java.sql.Types.BIGINT:
			return java.sql.Types.DECIMAL;
		default:
			return dataType;
		}
	}

	/**
	 * The entry of the type table for a JDBC type name: entries of that type name (or, failing that,
	 * of its type code) in table order, the first whose length limit holds size. When none holds it
	 * the widest is taken. Unsigned values prefer an entry whose native name says UNSIGNED.
	 */
	public NativeDataType resolveDataType(String typeName, int size, int precision, int scale, boolean unsigned) throws Exception {
		List<NativeDataType> matches = new ArrayList<NativeDataType>();
		for (Object item : getDataTypes()) {
			NativeDataType type = (NativeDataType) item;
			if (type.jdbcTypeName != null && type.jdbcTypeName.equalsIgnoreCase(typeName))
				matches.add(type);
		}
		if (matches.isEmpty()) {
			// The type tables list no REAL (7) or LONGVARCHAR (-1): a REAL takes the entries of FLOAT (6), single
			// precision there; a LONGVARCHAR (memo) those of VARCHAR (12), whose widest is the long text type.
			int code = "REAL".equalsIgnoreCase(typeName) ? java.sql.Types.FLOAT
					: "LONGVARCHAR".equalsIgnoreCase(typeName) ? java.sql.Types.VARCHAR : getTypeCode(typeName);
			for (Object item : getDataTypes()) {
				NativeDataType type = (NativeDataType) item;
				if (type.typeCode == code)
					matches.add(type);
			}
		}
		if (matches.isEmpty())
			throw new FunctionException(getDbName(), "The data type " + typeName + " is not supported.");
		if (unsigned) {
			for (NativeDataType type : matches) {
				if (type.typeName != null && type.typeName.toUpperCase().contains("UNSIGNED"))
					return type;
			}
		}
		NativeDataType widest = matches.get(0);
		for (NativeDataType type : matches) {
			if (size <= type.columnSize)
				return type;
			if (type.columnSize > widest.columnSize)
				widest = type;
		}
		return widest;
	}

	/** The JDBC type code of a type name ("UUID" is 66647), or Integer.MIN_VALUE when unknown. */
	public static int getTypeCode(String typeName) {
		if (typeName == null)
			return Integer.MIN_VALUE;
		if ("UUID".equalsIgnoreCase(typeName))
			return 66647;
		try {
			return java.sql.JDBCType.valueOf(typeName.toUpperCase()).getVendorTypeNumber();
		} catch (Exception ex) {
			return Integer.MIN_VALUE;
		}
	}

	/**
	 * The native type name of an entry, then its size and scale as a column definition writes them
	 * after the name: { "VARCHAR", "20", "" }. An entry whose create parameters are "max length"
	 * gives "MAX"; one that takes no parameters gives no size; a missing precision or scale takes
	 * the entry's defaults.
	 */
	public String[] getTypeParams(NativeDataType type, int size, int precision, int scale) throws CodedException2 {
		String sizeText = "";
		String scaleText = "";
		if (type.createParams != null && type.createParams.contains("precision")) {
			int p = precision > 0 ? precision : StringUtil.parseInt(type.defaultPrecision, size);
			int s = scale >= 0 ? scale : StringUtil.parseInt(type.defaultScale, 0);
			int maxPrecision = type.columnSize > 0 ? type.columnSize : p;
			if (p > maxPrecision)
				p = maxPrecision;
			sizeText = String.valueOf(p);
			scaleText = String.valueOf(s);
		} else if (type.createParams != null && type.createParams.contains("max")) {
			sizeText = "MAX";
		} else if (type.createParams != null) {
			int length = size > 0 ? Math.min(size, type.columnSize) : type.columnSize;
			sizeText = String.valueOf(length);
		}
		return new String[] { type.typeName, sizeText, scaleText };
	}

	// ---- values ----

	/** The value as the driver takes it for a parameter of the type code. */
	public Object convertValue(Object value, int dataType, int scale) throws Exception {
		if (value == null)
			return null;
		// The engine's DateTime goes to the JDBC driver as the java.sql type of the parameter.
		if (value instanceof DateTime) {
			long millis = ((DateTime) value).getUnixMillis();
			value = dataType == java.sql.Types.DATE ? new java.sql.Date(millis)
					: dataType == java.sql.Types.TIME ? new java.sql.Time(millis) : new java.sql.Timestamp(millis);
		}
		return this.driver == null ? value : this.driver.convertValue(value, dataType);
	}

	/** The value of a result column (index counted from 0) read as its type code asks. */
	protected Object readValue(ResultSet resultSet, int index, int dataType) throws Exception {
		Object value;
		switch (dataType) {
		case java.sql.Types.DATE:
			value = resultSet.getDate(index + 1);
			break;
		case java.sql.Types.TIME:
			value = resultSet.getTime(index + 1);
			break;
		case java.sql.Types.TIMESTAMP:
			return getTimestampValue(resultSet, index, this.storeGmtDateTime);
		case java.sql.Types.LONGVARBINARY:
		case java.sql.Types.BLOB:
			value = resultSet.getBytes(index + 1);
			break;
		case java.sql.Types.LONGVARCHAR:
		case java.sql.Types.CLOB:
		case java.sql.Types.NCLOB:
		case java.sql.Types.LONGNVARCHAR:
			value = resultSet.getString(index + 1);
			break;
		default:
			value = resultSet.getObject(index + 1);
		}
		return resultSet.wasNull() ? null : value;
	}

	/** A timestamp column (index counted from 0), read as GMT when the target stores GMT. */
	protected Object getTimestampValue(ResultSet resultSet, int index, boolean gmt) throws Exception {
		java.sql.Timestamp value = gmt
				? resultSet.getTimestamp(index + 1, java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT")))
				: resultSet.getTimestamp(index + 1);
		return resultSet.wasNull() ? null : value;
	}

	/** The extended type code reported for a native type name (RealDbExtendDataType); the JDBC code unless a dialect knows better. */
	protected int withDefault(String typeName, int dataType) {
		return dataType;
	}

	/**
	 * A timestamp the driver read as local time taken as the UTC reading it is: the same fields,
	 * shifted by the local zone's offset at that time.
	 */
	protected static java.sql.Timestamp toUtcTimestamp(java.sql.Timestamp value) {
		long millis = value.getTime();
		java.sql.Timestamp utc = new java.sql.Timestamp(millis + java.util.TimeZone.getDefault().getOffset(millis));
		utc.setNanos(value.getNanos());
		return utc;
	}

	/** The filter that drops the target's system columns from transferred headers; null when none. */
	public ThrowingConsumer getColumnFilter() {
		return null;
	}

	/** The columns of a result set, named from the statement tree where it lists them. */
	protected List describeColumns(ResultSet resultSet, ResultNode statement) throws Exception {
		return DbQueryResultSet.buildColumns(resultSet, statement);
	}

	/** The table of the index'th entry of a statement's select list, or null. */
	public static TableSource getTableAt(ResultNode statement, int index) {
		CloneableList<NamedTypeBase> entries = statement.createEntries();
		if (entries == null || index < 0 || index >= entries.size())
			return null;
		return entries.get(index).getSourceNode();
	}

	// ---- statements ----

	/** A statement handle for a query; the query runs on fetchRows. */
	public StatementHandle prepareStatement(NamedHandle query) throws Exception {
		ensureConnected();
		return new QueryStatement(this.dataConnection, query);
	}

	/**
	 * Runs the handle's query with the parameters bound in order: a query gives its rows, any other
	 * statement a cursor whose row count is the update count. maxRows 0 fetches every row.
	 */
	public ResultRowCursor fetchRows(StatementHandle handle, SqlParameterList parameters, int maxRows) throws Exception {
		ensureConnected();
		SqlStatement query = handle.getStatistics().getSource();
		// A parsed CALL or EXEC goes through the target's own call syntax.
		if (query.getTree() != null && query.isProcedure() && query.getTree().getRoot() != null)
			return executeProcedure(getFullTableName(query.getTree().getRoot()), parameters);
		String sql = query.getTree() == null ? query.getText() : buildSqlText(query.getTree());
		log(5, "Executing query: {0}", sql);
		PreparedStatement statement = this.connection.prepareStatement(sql);
		try {
			setQueryTimeout(statement, this.queryTimeout);
			if (maxRows > 0)
				statement.setMaxRows(maxRows);
			if (this.fetchSize > 0)
				statement.setFetchSize(this.fetchSize);
			bindParameters(statement, parameters);
			if (statement.execute())
				return new DbQueryResultSet(statement, statement.getResultSet(), query.getTree(), -1, this);
			return new DbQueryResultSet(statement, null, statement.getUpdateCount(), this);
		} catch (Exception ex) {
			statement.close();
			throw ex;
		}
	}

	/**
	 * Runs a statement under its own query timeout (seconds). closeCursor true closes the cursor
	 * and gives null; else the open cursor is returned.
	 */
	public ResultRowCursor executeWithOptions(NamedHandle query, SqlParameterList parameters, int maxRows, int timeout, boolean closeCursor) throws Exception {
		int previous = this.queryTimeout;
		this.queryTimeout = timeout;
		ResultRowCursor cursor;
		try {
			cursor = fetchRows(prepareStatement(query), parameters == null ? new SqlParameterList() : parameters, maxRows);
		} finally {
			this.queryTimeout = previous;
		}
		if (!closeCursor)
			return cursor;
		cursor.close();
		return null;
	}

	/** Runs a statement and closes its cursor; the update count, or -1 for a query. */
	public int execute(NamedHandle query, SqlParameterList parameters, int maxRows) throws Exception {
		ResultRowCursor cursor = fetchRows(prepareStatement(query), parameters == null ? new SqlParameterList() : parameters, maxRows);
		try {
			return cursor.getRowCount();
		} finally {
			cursor.close();
		}
	}

	// ---- moving rows ----

	/** The service that syncs a table's schema with incoming rows and moves the rows in. */
	protected PlanFactory createTransferService() {
		String verbosity = getProperty("Verbosity");
		int level = 1;
		try {
			level = StringUtil.parseInt(verbosity, 1);
		} catch (Exception ex) {
			// an unparsable verbosity keeps the default
		}
		return new TableSchemaSync(this, getLogger(), level, 2);
	}

	/** Moves the rows into the table, creating or altering it as the options ask. */
	public UpdateCounts plan(ResultRowCursor rows, TableSource table, CacheWriteOptions options) throws Exception {
		return createTransferService().plan(rows, table, options);
	}

	/** Whether the target runs MERGE (upserts through the driver's dialect). */
	public boolean supportsMerge() {
		return this.driver != null && this.driver.supportsUpsert();
	}

	/**
	 * Merges the rows of source into target, matching on target's key columns: matched rows are
	 * updated, the others inserted.
	 */
	public void mergeTable(TableSource source, TableSource target, CacheWriteOptions options) throws Exception {
		if (!supportsMerge())
			throw new TextException(DataAccessMessages.format("The merge operation is not supported in {0} data base.", new Object[] { getDbName() }));
		TableSource normalized = TableSource.builderOf(normalizeIdentifier(target.getSchema()), normalizeIdentifier(target.getTable()),
				normalizeIdentifier(target.getName())).build();
		ColumnDescriptor[] columns = getColumns(normalized.getSchema(), normalized.getTable(), normalized.getName(), null);
		List<String> names = new ArrayList<String>();
		List<Integer> keys = new ArrayList<Integer>();
		for (int i = 0; i < columns.length; i++) {
			names.add(columns[i].getColumnName());
			if (DbUtils.isKeyColumn(columns[i], options))
				keys.add(Integer.valueOf(i));
		}
		int[] keyIndex = new int[keys.size()];
		for (int i = 0; i < keyIndex.length; i++)
			keyIndex[i] = keys.get(i).intValue();
		String sql = renderMerge(getFullTableName(normalized), getFullTableName(source), names, keyIndex);
		execute(new NamedHandle(new SqlStatement(sql, null, OpType.UNKNOWN), 1), null, 0);
	}

	/** Merges the given columns of source into target, matching on keyColumns (by name). */
	public void mergeTableWithColumns(TableSource source, TableSource target, ColumnDescriptor[] columns, ColumnDescriptor[] keyColumns, CacheWriteOptions options) throws Exception {
		List<String> names = new ArrayList<String>();
		List<Integer> keys = new ArrayList<Integer>();
		for (int i = 0; i < columns.length; i++) {
			names.add(columns[i].getColumnName());
			for (ColumnDescriptor key : keyColumns) {
				if (key.getColumnName().equalsIgnoreCase(columns[i].getColumnName()))
					keys.add(Integer.valueOf(i));
			}
		}
		int[] keyIndex = new int[keys.size()];
		for (int i = 0; i < keyIndex.length; i++)
			keyIndex[i] = keys.get(i).intValue();
		String sql = renderMerge(getFullTableName(target), getFullTableName(source), names, keyIndex);
		execute(new NamedHandle(new SqlStatement(sql, null, OpType.UNKNOWN), 1), null, 0);
	}

	/** Locks the tables (lockMode 1 read, 2 write) until unlockTables; the generic target has no table locks. */
	public void lockTables(List<TableSource> tables, int lockMode) throws Exception {
		if (tables != null && tables.size() > 0)
			throw new CodedException2(getDbName(), "Locking tables is not supported.");
	}

	/** Releases the locks lockTables took; nothing is locked on the generic target. */
	public void unlockTables() throws Exception {
	}

	/**
	 * A standard SQL MERGE of the source table into the target on the key columns (given by their
	 * positions in columnNames): matched rows get the other columns updated, unmatched rows are
	 * inserted.
	 */
	protected String renderMerge(String target, String source, List columnNames, int[] keyIndex) throws Exception {
		if (keyIndex.length == 0)
			throw new TextException(DataAccessMessages.format("The table {0} has no key to merge on.", new Object[] { target }));
		StringBuilder on = new StringBuilder();
		StringBuilder set = new StringBuilder();
		StringBuilder insertColumns = new StringBuilder();
		StringBuilder insertValues = new StringBuilder();
		for (int i = 0; i < columnNames.size(); i++) {
			String column = quoteIdentifier(String.valueOf(columnNames.get(i)));
			boolean key = false;
			for (int k : keyIndex)
				key |= k == i;
			if (key) {
				if (on.length() > 0)
					on.append(" AND ");
				on.append("T.").append(column).append(" = S.").append(column);
			} else {
				if (set.length() > 0)
					set.append(", ");
				set.append(column).append(" = S.").append(column);
			}
			if (insertColumns.length() > 0) {
				insertColumns.append(", ");
				insertValues.append(", ");
			}
			insertColumns.append(column);
			insertValues.append("S.").append(column);
		}
		StringBuilder sql = new StringBuilder();
		sql.append("MERGE INTO ").append(target).append(" T USING ").append(source).append(" S ON ").append(on);
		if (set.length() > 0)
			sql.append(" WHEN MATCHED THEN UPDATE SET ").append(set);
		sql.append(" WHEN NOT MATCHED THEN INSERT (").append(insertColumns).append(") VALUES (").append(insertValues).append(")");
		return sql.toString();
	}

	/** Drops a table; with ifExists a failure (the table may not exist) is logged, not thrown. */
	public void dropTable(TableSource table, boolean ifExists) throws Exception {
		try {
			DbUtils.dropTable(this, table);
		} catch (Exception ex) {
			if (!ifExists)
				throw ex;
			log(2, "Unable to drop the table[{0}], error: {1}", getFullTableName(table), StringUtil.getMessage(ex));
		}
	}

	/** An empty copy of the source table's columns under the target's name. */
	public TableSource createTempTable(TableSource source, TableSource target, boolean dropExisting, CacheWriteOptions options) throws Exception {
		TableSource normalized = TableSource.builderOf(normalizeIdentifier(target.getSchema()), normalizeIdentifier(target.getTable()),
				normalizeIdentifier(target.getName())).build();
		String targetName = getFullTableName(normalized);
		if (dropExisting) {
			try {
				execute(new NamedHandle(new SqlStatement("DROP TABLE " + targetName, null, OpType.DROP), 1), null, 0);
			} catch (Exception ex) {
				// there was no table to drop
			}
		}
		execute(new NamedHandle(new SqlStatement(StringUtil.formatMessage("CREATE TABLE {0} AS SELECT * FROM {1} WHERE 1=0",
				new String[] { targetName, getFullTableName(source) }), null, OpType.CREATE), 1), null, 0);
		return normalized;
	}

	/** A prepared statement that inserts or replaces a row, one parameter per included column. */
	public PreparedStatement prepareUpsert(TableSource table, ColumnDescriptor[] columns, Integer[] columnIndexes) throws Exception {
		throw new TextException(DataAccessMessages.format("The upsert operation is not supported in {0} data base.", new Object[] { getDbName() }));
	}

	/** Binds the values of one row to a statement from prepareUpsert, in column order. */
	public void setUpsertParams(PreparedStatement statement, Object[] values) throws Exception {
		for (int i = 0; i < values.length; i++)
			statement.setObject(i + 1, values[i]);
	}

	/** The query that reads back the last identity value of a table's column. */
	protected String buildIdentityValueSql(String column, String catalog, String schema, String table) throws Exception {
		return StringUtil.formatMessage("SELECT MAX({0}) AS {1} FROM {2}", new String[] { quoteIdentifier(column), quoteIdentifier(column),
				getFullTableName(TableSource.builderOf(catalog, schema, table).build()) });
	}

	// ---- hooks of the row transfer ----

	/** The user's connection, as the transfer's result sets read their settings from it. */
	public ConnectionView getDataConnection() {
		return this.dataConnection;
	}

	/** The JDBC driver wrapper the connection was opened through; null before the first open. */
	public SqlValue getDriver() {
		return this.driver;
	}

	/** The schema unqualified names resolve to on the target. */
	public String getDefaultSchema() throws Exception {
		ensureConnected();
		return this.connection.getSchema();
	}

	/**
	 * Whether the target takes a kind of DDL: 1 create, 2 alter, 4 drop. A read-only connection
	 * takes none, and alter needs ALTER TABLE ... ADD COLUMN.
	 */
	public boolean canDoDdl(int kind) throws Exception {
		ensureConnected();
		if (this.connection.isReadOnly())
			return false;
		if (kind == 2)
			return this.connection.getMetaData().supportsAlterTableWithAddColumn();
		return true;
	}

	/**
	 * For each source column, the position of the target column of the same name (the alias
	 * first), or -1 when the target has none. Names match ignoring case unless strictMode is set.
	 */
	public Integer[] createUpdateMapping(ColumnDescriptor[] sourceColumns, ColumnDescriptor[] targetColumns, CacheWriteOptions options) throws Exception {
		Integer[] mapping = new Integer[sourceColumns.length];
		for (int i = 0; i < sourceColumns.length; i++) {
			String name = sourceColumns[i].getAlias() == null ? sourceColumns[i].getColumnName() : sourceColumns[i].getAlias();
			mapping[i] = Integer.valueOf(-1);
			for (int j = 0; targetColumns != null && j < targetColumns.length; j++) {
				if (DbUtils.stringsEqual(name, targetColumns[j].getColumnName(), options.strictMode)) {
					mapping[i] = Integer.valueOf(j);
					break;
				}
			}
		}
		return mapping;
	}

	/** The value cut to maxLength characters; truncated[0] tells whether it was cut. */
	public String truncateIdentifier(String value, int maxLength, boolean[] truncated) {
		if (value != null && maxLength > 0 && value.length() > maxLength) {
			truncated[0] = true;
			return value.substring(0, maxLength);
		}
		truncated[0] = false;
		return value;
	}

	/**
	 * The bulk-copy writer for loading a table, or null when the target has none and rows go
	 * through batched INSERT statements. Dialects with a bulk-copy API return one.
	 */
	public StreamHelper getResultSetInfo(int timeoutSeconds, int batchSize) throws Exception {
		return null;
	}

	/**
	 * Called before rows are loaded into a table, and prepareTable after, even when the load
	 * fails. The generic target needs no change around a load; dialects that switch off indexes or
	 * constraints for it override both.
	 */
	public void finishTable(TableSource table, CacheWriteOptions options) throws Exception {
		logMessage("Loading rows into " + getFullTableName(table) + ".", 5);
	}

	public void prepareTable(TableSource table, CacheWriteOptions options) throws Exception {
		logMessage("Loaded rows into " + getFullTableName(table) + ".", 5);
	}

	/** The keyword that makes CREATE TABLE create a temporary table. */
	public String getTemporaryKeyword(boolean batchMode) throws Exception {
		return "TEMPORARY";
	}

	/** The warnings the target reported on the connection, one a line, or null when none. */
	public String getConnectionInfo() {
		try {
			if (this.connection == null)
				return null;
			StringBuilder text = new StringBuilder();
			for (java.sql.SQLWarning warning = this.connection.getWarnings(); warning != null; warning = warning.getNextWarning()) {
				if (text.length() > 0)
					text.append(System.lineSeparator());
				text.append(warning.getMessage());
			}
			return text.length() == 0 ? null : text.toString();
		} catch (SQLException ex) {
			return null;
		}
	}

	/** The value of an output parameter (index counted from 1) of a called procedure. */
	public Object getOutParam(java.sql.CallableStatement statement, int index) throws Exception {
		Object value = statement.getObject(index);
		return statement.wasNull() ? null : value;
	}

	// ---- stored procedures ----
	// A procedure parameter's scale holds its direction: 0 in, 1 out, 2 in/out, 3 return value.

	/**
	 * Calls a procedure: the parameters resolved for it, the call text built in the target's syntax,
	 * inputs bound and outputs registered in list order. The cursor walks the call's results and
	 * reads the outputs when getSettings().mode says.
	 */
	public ResultRowCursor executeProcedure(String fullName, SqlParameterList parameters) throws Exception {
		ensureConnected();
		SqlParameterList resolved = resolveParams(fullName, parameters == null ? new SqlParameterList() : parameters);
		String sql = buildCallSql(fullName, resolved);
		log(5, "Executing call: {0}", sql);
		java.sql.CallableStatement statement = this.connection.prepareCall(sql);
		try {
			setQueryTimeout(statement, this.queryTimeout);
			for (int i = 0; i < resolved.size(); i++) {
				SqlParameter parameter = resolved.get(i);
				int direction = parameter.getScale();
				Object value = parameter.getValue();
				if (direction == 0 || direction == 2)
					setParam(statement, i + 1, parameter.getName(), parameter.getSqlType(), value,
							value instanceof java.math.BigDecimal ? ((java.math.BigDecimal) value).scale() : parameter.getLength());
				if (direction != 0)
					statement.registerOutParameter(i + 1, parameter.getSqlType());
			}
			return new CallableResults(statement, resolved, this);
		} catch (Exception ex) {
			statement.close();
			throw ex;
		}
	}

	/** The parameters of a call as the caller gave them; dialects match them to the procedure's metadata. */
	protected SqlParameterList resolveParams(String fullName, SqlParameterList parameters) throws Exception {
		return parameters;
	}

	/**
	 * The call in the JDBC escape syntax: {? = call name(?,?)} with a return value, {call name} with
	 * no parameters. Text that starts with "?" or "call" is already a call and is only wrapped.
	 */
	protected String buildCallSql(String fullName, SqlParameterList parameters) {
		String text = StringUtil.toLowerCaseInvariant(fullName.trim());
		if (text.startsWith("?") || text.startsWith("call"))
			return "{" + fullName + "}";
		StringBuilder arguments = new StringBuilder();
		String returnPart = "";
		for (int i = 0; parameters != null && i < parameters.size(); i++) {
			if (parameters.get(i).getScale() == 3) {
				returnPart = "? = ";
			} else {
				arguments.append(arguments.length() == 0 ? "(" : ",").append("?");
			}
		}
		if (arguments.length() > 0)
			arguments.append(")");
		return "{" + returnPart + "call " + fullName + arguments + "}";
	}

	/**
	 * The direction of a procedure parameter from its JDBC column type (COLUMN_TYPE of
	 * getProcedureColumns): out 1, in/out 2, return value 3, anything else in (0).
	 */
	protected int mapOperationType(int columnType) {
		switch (columnType) {
		case java.sql.DatabaseMetaData.procedureColumnOut:
			return 1;
		case java.sql.DatabaseMetaData.procedureColumnInOut:
			return 2;
		case java.sql.DatabaseMetaData.procedureColumnReturn:
			return 3;
		default:
			return 0;
		}
	}

	// ---- the rest of ProviderConnection ----

	/** Opens a new JDBC connection in place of the current one. */
	public ProviderConnection reconnect() throws Exception {
		openConnection(true);
		return this;
	}

	/**
	 * Describes a prepared query without fetching its rows: the result columns of a SELECT (read
	 * from a run limited to one row) and one definition per parameter marker.
	 */
	public ColumnAndParameterSet getParameterSet(StatementHandle handle) throws Exception {
		ensureConnected();
		SqlStatement query = handle.getStatistics().getSource();
		String sql = query.getTree() == null ? query.getText() : buildSqlText(query.getTree());
		PreparedStatement statement = this.connection.prepareStatement(sql);
		try {
			java.sql.ParameterMetaData parameterMeta = statement.getParameterMetaData();
			int parameterCount = parameterMeta.getParameterCount();
			TokenInfo[] parameters = new TokenInfo[parameterCount];
			for (int i = 0; i < parameterCount; i++)
				parameters[i] = describeParameter(parameterMeta, i + 1);
			List<ResultColumnInfo> columns = new ArrayList<ResultColumnInfo>();
			if (query.getKind() == OpType.SELECT && parameterCount == 0) {
				statement.setMaxRows(1);
				ResultSet resultSet = statement.executeQuery();
				try {
					for (Object column : describeColumns(resultSet, query.getTree()))
						columns.add((ResultColumnInfo) column);
				} finally {
					resultSet.close();
				}
			}
			return new ColumnAndParameterSet(columns.toArray(new ResultColumnInfo[columns.size()]), parameters);
		} finally {
			statement.close();
		}
	}

	/**
	 * One parameter marker as the driver describes it, in the slots StoredProcedureCommand reads:
	 * text its position (JDBC gives markers no names), start its mode (1 in, 2 in/out, 4 out, 0
	 * unknown: the COLUMN_TYPE codes of getProcedureColumns), end its SQL type, line its precision,
	 * column the adjusted length, length its scale, quoted whether it takes null.
	 */
	protected TokenInfo describeParameter(java.sql.ParameterMetaData meta, int index) {
		TokenInfo parameter = new TokenInfo();
		parameter.text = String.valueOf(index);
		try {
			parameter.start = meta.getParameterMode(index);
			parameter.end = meta.getParameterType(index);
			parameter.line = meta.getPrecision(index);
			parameter.column = ColumnConverter.getAdjustedLength(parameter.end, parameter.line);
			parameter.length = meta.getScale(index);
			parameter.quoted = meta.isNullable(index) != java.sql.ParameterMetaData.parameterNoNulls;
		} catch (SQLException ex) {
			// A driver that cannot describe its markers leaves the rest unknown.
			log(5, "Unable to describe parameter {0}: {1}", String.valueOf(index), ex.getMessage());
		}
		return parameter;
	}

	public void commit() throws Exception {
		if (isOpen() && !this.connection.getAutoCommit())
			this.connection.commit();
	}

	public void closeConnection() throws Exception {
		if (this.connection != null) {
			Connection closing = this.connection;
			this.connection = null;
			closing.close();
		}
	}

	public void clearWarnings() throws Exception {
		if (isOpen())
			this.connection.clearWarnings();
	}

	/** Statements run as they are executed here, so no batch is ever queued to send. */
	public void flushBatch() throws Exception {
		log(5, "No statement batch is queued on the {0} connection.", getDbName());
	}

	public void setFetchSize(int rows) throws Exception {
		this.fetchSize = rows;
	}

	/** Frees a statement handle; its JDBC statement closed with its cursor. */
	public void releaseStatement(StatementHandle handle) throws Exception {
		if (handle != null)
			handle.reset();
	}
}
