package SelveVik;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Properties;

/**
 * The base of the data-access classes that talk JDBC to another database: it opens and keeps the
 * JDBC connection, reads the connection settings, logs for the user connection and quotes and
 * normalizes identifiers by the target's case rules. Subclasses give the driver, the connection
 * string and the dialect details.
 */
public abstract class AbstractDbDataAccess {

	/** Where the connection settings and the logger come from. */
	protected final MetadataSource3 metadataSource;

	/** The dialect's settings and capabilities (see getSettings). */
	protected ConnectionOptions2 capabilities;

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

	/** Set once the auto-commit state has been read from a newly opened connection. */
	protected boolean autoCommitLoaded;

	/** The auto-commit state of the connection when it was opened. */
	protected boolean autoCommit;

	/** Whether date-times are stored as GMT on the target. */
	protected boolean storeGmtDateTime;

	/** The id of the user's connection that this data access works for; goes in the log lines. */
	protected String userConnectionId;

	protected AbstractDbDataAccess(MetadataSource3 metadataSource) {
		this.metadataSource = metadataSource;
	}

	/**
	 * The dialect's settings and capabilities: one object per data access, which subclasses take
	 * from here and change.
	 */
	public ConnectionOptions2 getSettings() {
		if (this.capabilities == null)
			this.capabilities = new ConnectionOptions2();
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
		return this.metadataSource.getProperty(name);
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

	/** Every connection setting that is set, by its name. */
	protected HashMap<String, String> getConnectionSettings() {
		HashMap<String, String> settings = new HashMap<String, String>();
		String[] names = this.metadataSource.listTables();
		if (names != null) {
			for (String name : names) {
				String value = this.metadataSource.resolveName(name);
				if (value != null)
					settings.put(name, value);
			}
		}
		return settings;
	}

	public String getUserConnectionId() {
		return this.userConnectionId;
	}

	public void setUserConnectionId(String userConnectionId) {
		this.userConnectionId = userConnectionId;
	}

	public Logger3 getLogger() {
		return this.metadataSource.getOptions();
	}

	public boolean isConnected() throws Exception {
		return this.connection != null && !this.connection.isClosed();
	}

	/** Opens the connection unless one is open. */
	public void ensureConnected() throws Exception {
		if (!isConnected())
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
		if (!force && isConnected())
			return;

		HashMap<String, String> settings = getConnectionSettings();
		String connectionString = buildConnectionString(settings);
		if (connectionString == null)
			connectionString = getProperty("url");
		this.driver = createDriver(getProperty("driver"), connectionString, settings);
		if (this.driver == null)
			throw new SQLException("No JDBC driver for " + getDbName() + ".");

		Properties properties = new Properties();
		String user = getProperty("user");
		String password = getProperty("password");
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
		int maxTableName = meta.getMaxTableNameLength();
		if (this.maxNameLength == -1 && maxTableName > 0)
			this.maxNameLength = maxTableName;

		this.autoCommit = this.connection.getAutoCommit();
		this.autoCommitLoaded = true;
		this.queryProcessor = createQueryProcessor();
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
		if (isConnected() && !this.connection.getAutoCommit())
			this.connection.commit();
	}

	/** Ends the transaction and drops its changes. */
	public void rollback() throws Exception {
		if (isConnected() && !this.connection.getAutoCommit())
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
		Logger3 logger = getLogger();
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
	 * The quoted catalog.schema.table name of a table node; the node keeps the catalog in its
	 * schema, the schema in its table and the table in its name. Empty parts are left out.
	 */
	public String getFullTableName(QueryNode2 table) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String part : new String[] { table.getSchema(), table.getTable(), table.getName() }) {
			if (part == null || part.length() == 0)
				continue;
			if (sb.length() > 0)
				sb.append('.');
			sb.append(quoteIdentifier(part));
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
	public static QueryNode2 truncateTable(QueryNode2 table, int maxLength) {
		if (table == null)
			return null;
		String name = truncateName(table.getName(), maxLength);
		if (name == null || name.equals(table.getName()))
			return table;
		return QueryNode2.builderOf(table.getSchema(), table.getTable(), name)
				.setAlias(table.getAlias())
				.setValue(table.getValue())
				.setFilter(table.getFilter())
				.setParent(table.getParent())
				.setNestedQuery(table.getNestedQuery())
				.setOrder(table.getOrder())
				.setCondition(table.getCondition())
				.setColumns(table.getColumns())
				.setHints(table.getHints())
				.build();
	}

	/**
	 * The table node with its name cut to the target's limit. Subclasses that take removeSchema
	 * also drop the catalog and schema; the base keeps them.
	 */
	public QueryNode2 truncateTableName(QueryNode2 table, boolean removeSchema) {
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
	protected void bindParameters(PreparedStatement statement, SqlParameterList parameters) throws SQLException {
		if (parameters == null)
			return;
		for (int i = 0; i < parameters.size(); i++) {
			SqlParameter parameter = parameters.get(i);
			if (parameter.getValue() == null)
				statement.setNull(i + 1, parameter.getSqlType());
			else
				statement.setObject(i + 1, parameter.getValue(), parameter.getSqlType(), parameter.getScale());
		}
	}
	/** The SQL text of a statement tree in the driver's dialect, with the target's identifier rules. */
	public String buildSqlText(ResultNode statement) throws Exception {
		DatabaseDriver writer = DatabaseDriver.create(this.driver == null ? null : this.driver.getTypeMapping());
		writer.setOptions(this.identifierCaseRules);
		return writer.toSql(statement);
	}
}
