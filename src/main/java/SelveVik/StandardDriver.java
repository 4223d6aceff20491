package SelveVik;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Vector;

/**
 * Driver for providing the basic data access functions over a standard JDBC connection.
 */
public class StandardDriver extends AbstractDbDataAccess
{
	/**
	 * This function initializes a new instance of the StandardDriver class.
	 * 
	 * @param connectionInfo
	 *            - the connection information for creating the connection.
	 * 
	 */
	public StandardDriver(ConnectionView connectionInfo)
	{
		// Parent constructor
		super(connectionInfo);
	}

	/**
	 * This function creates the connection to the database.
	 * 
	 * @param force
	 *            - true to force create a new connection even though there is a connection exists
	 */
	@Override
	protected void openConnection(boolean force) throws Exception
	{
		// Open the connection
		super.openConnection(force);

		// Apply the identifier case rules
		this.identifierCaseRules = getDatabaseInfo();
	}

	/**
	 * This function gets the list of the catalogs(database) from the server.
	 * 
	 * @return the list of the catalogs(database).
	 */
	@Override
	public CatalogEntry[] getCatalogs() throws Exception
	{
		// Make sure the connection is valid
		ensureConnected();

		// Retrieve the result set
		log(5, "Invoking getCatalogs()");
		// The JDBC result set is handed straight to the reader; closing it is left to readCatalogs
		// or the connection.
		ResultSet resultSet = this.connection.getMetaData().getCatalogs();
		return readCatalogs(new ResultSetReader(resultSet));
	}

	/**
	 * This function gets the list of the schemas from the server.
	 * 
	 * @param catalog
	 *            - the catalog(database) to open its schemas.
	 * @return the list of the schemas.
	 */
	@Override
	public NameList[] getSchemas(String catalog) throws Exception
	{
		// Make sure the connection is valid
		ensureConnected();

		// Normalize the catalog name
		catalog = normalizeIdentifier(catalog);

		// Retrieve the result set
		log(5, "Invoking getSchemas({0})", catalog);
		// A null schema pattern asks JDBC for every schema in the normalized catalog.
		ResultSet resultSet = this.connection.getMetaData().getSchemas(catalog, null);
		// The normalized catalog is passed on so the returned schemas carry the same casing that
		// was queried.
		return readSchemas(new ResultSetReader(resultSet), catalog);
	}

	/**
	 * This function gets the column information by table name or procedure name.
	 * 
	 * @param catalog
	 *            - the catalog(database).
	 * @param schema
	 *            - the schema.
	 * @param name
	 *            - the table name or procedure name.
	 * @param routine
	 *            - specify the type of routine.
	 * @return the column information array of this dataset/table.
	 */
	@Override
	public ColumnDescriptor[] getColumns(String catalog, String schema, String name, String routine) throws Exception
	{
		// Normalize the catalog name
		catalog = normalizeIdentifier(catalog);

		// Normalize the schema name
		schema = normalizeIdentifier(schema);

		// Normalize the object name
		name = normalizeIdentifier(name);

		// Let the parent to do the work
		return super.getColumns(catalog, schema, name, routine);
	}

	/**
	 * This function gets the procedure information by procedure name.
	 * 
	 * @param catalog
	 *            - the catalog(database).
	 * @param schema
	 *            - the schema.
	 * @param name
	 *            - the procedure name.
	 * @return the procedure information.
	 */
	@Override
	public ColumnInfo[] getIndexes(String catalog, String schema, String name) throws Exception
	{
		// Normalize the catalog name
		catalog = normalizeIdentifier(catalog);

		// Normalize the schema name
		schema = normalizeIdentifier(schema);

		// Normalize the procedure name
		name = normalizeIdentifier(name);

		// Let the parent to do the work
		return super.getIndexes(catalog, schema, name);
	}

	/**
	 * This function returns the exported keys from the specified table.
	 * 
	 * @param catalog
	 *            - the catalog(database).
	 * @param schema
	 *            - the schema.
	 * @param table
	 *            - the table to return the keys.
	 * @return the exported keys from the specified table.
	 */
	@Override
	public ProcedureColumn[] getProcedureParameters(String catalog, String schema, String table) throws Exception
	{
		// Normalize the catalog name
		catalog = normalizeIdentifier(catalog);

		// Normalize the schema name
		schema = normalizeIdentifier(schema);

		// Normalize the table name
		table = normalizeIdentifier(table);

		// Let the base to do the work
		return super.getProcedureParameters(catalog, schema, table);
	}

	/**
	 * This function plans and prepares the SQL query for performing the query.
	 * 
	 * @param parser
	 *            - the database parser.
	 * @param selectNode
	 *            - the table node of the query.
	 * @param options
	 *            - the options for preparing the query.
	 * @return the planned query result.
	 */
	@Override
	public UpdateCounts plan(ResultRowCursor parser, TableSource selectNode, CacheWriteOptions options) throws Exception
	{
		// Clone the parse options
		options = options.copy();

		// Data type alteration is not supported by this driver
		if (options.hasFormatFlag(1) && options.hasSchemaChangeFlag(32))
		{
			// Clear the option bit and warn about it
			options.schemaChangeFlags &= ~0x20;
			// The caller's options stay untouched because only the copy made above has bit 0x20
			// cleared.
			log(2, LogCategory.TRANSFER.format(getUserConnectionId()), "The column data type alteration is disabled.");
		}

		// Call parent to do the full query
		return super.plan(parser, selectNode, options);
	}

	/**
	 * This function creates a temporary table of the specified table.
	 * 
	 * @param sourceNode
	 *            - the source table to create temp table for.
	 * @param tempNode
	 *            - the temp table node.
	 * @param deleteIfExists
	 *            - the value indicates whether to delete the temp table if exists.
	 * @param options
	 *            - the options for creating the table.
	 * @return - the temp table node.
	 */
	@Override
	public TableSource createTempTable(TableSource sourceNode, TableSource tempNode, boolean deleteIfExists, CacheWriteOptions options) throws Exception
	{
		// Normalize the temp table name
		String tempName = normalizeIdentifier(sanitizeName(tempNode.getName()));
		// The temp node is rebuilt so schema, table and name all follow the identifier case rules
		// before any SQL uses them.
		tempNode = TableSource.builderOf(normalizeIdentifier(tempNode.getSchema()), normalizeIdentifier(tempNode.getTable()), tempName).build();

		// See if we need to delete the temp table
		if (deleteIfExists)
		{
			// Build the drop statement
			String fullTempName = getFullTableName(tempNode);
			// IF EXISTS keeps the drop from failing when no temp table is there yet; a failure is
			// still only logged below.
			NamedHandle executionHandle = new NamedHandle(new SqlStatement(StringUtil.formatMessage("DROP TABLE IF EXISTS {0}", fullTempName), null, OpType.UNKNOWN),
					1);

			// Execute the delete action
			try
			{
				// Drop the existing temp table
				execute(executionHandle, null, 0);
			}
			catch (Exception ex)
			{
				// Ignore the error here
				log(2, "Unable to drop the temp table[{0}], error: {1}", fullTempName, StringUtil.getMessage(ex));
			}
		}

		// Every failure in this block, including the parameter checks, is rethrown as one driver
		// exception naming the temp table.
		try
		{
			// Verify parameters
			if (sourceNode == null || StringUtil.isEmpty(sourceNode.getName()) || tempNode == null || StringUtil.isEmpty(tempNode.getName()))
				throw new Exception("Lack of the original table name or temp table name.");

			// Get the column information
			ColumnDescriptor[] columnInfo = this.getColumns(sourceNode.getSchema(), sourceNode.getTable(), sourceNode.getName(), null);

			// Verify parameters
			if (columnInfo == null || columnInfo.length < 1)
				throw new Exception("Lack of the column information.");

			// Create an empty table based on the source columns
			DbUtils.createTable(this, tempNode, columnInfo, null, null, options);

			// Return the temp node
			return tempNode;
		}
		catch (Exception ex)
		{
			// tempNode can be null here only if the builder returned null; an empty name is
			// reported instead of a second error.
			throw DataAccessMessages.createException(getDbName(), "Failed to create the temp table '{0}'. Error message: [{1}].",
					tempNode == null ? "" : tempNode.toPlainName(), StringUtil.getMessage(ex));
		}
	}

	/**
	 * This function merges the temp table into the source table.
	 * 
	 * @param tempNode
	 *            - the temp table.
	 * @param sourceNode
	 *            - the table that the temp table will be merged into.
	 * @param options
	 *            - the options for merging.
	 */
	@Override
	public void mergeTable(TableSource tempNode, TableSource sourceNode, CacheWriteOptions options) throws Exception
	{
		// Verify parameters
		if (tempNode == null || StringUtil.isEmpty(tempNode.getName()) || sourceNode == null || StringUtil.isEmpty(sourceNode.getName()))
			throw DataAccessMessages.createException(getDbName(), "Failed to merge temp table '{0}' to table '{1}'. Error message: [{2}].", "UNKNOWN", "UNKNOWN",
					"Both the source table name and the temp table name are required.");

		// Save the merge statements
		Exception exToThrow = null;
		// Stays null when the lookup throws, so the finally block below reports either the saved
		// exception or an empty schema.
		ColumnDescriptor[] columnInfo = null;
		String sourceTableName = normalizeIdentifier(sourceNode.getName());
		// Only the target is normalized here; the temp node is used as passed, so it should come
		// from createTempTable.
		sourceNode = TableSource.builderOf(normalizeIdentifier(sourceNode.getSchema()), normalizeIdentifier(sourceNode.getTable()), sourceTableName).build();

		// The finally block throws whenever no columns came back, which replaces any exception
		// caught here with a message that carries its text.
		try
		{
			// Get the column information
			columnInfo = this.getColumns(tempNode.getSchema(), tempNode.getTable(), tempNode.getName(), null);
		}
		catch (Exception ex)
		{
			// Save the exception for later error handling.
			exToThrow = ex;
		}
		finally
		{
			// Check result
			if (columnInfo == null || columnInfo.length == 0)
				throw DataAccessMessages.createException(getDbName(), "Failed to merge temp table '{0}' to table '{1}'. Error message: [{2}].", tempNode.toPlainName(),
						getFullTableName(sourceNode), exToThrow != null ? StringUtil.getMessage(exToThrow) : "Failed to retrieve the source table schema");
		}

		// Data is copied only after the temp table's columns are known; the column list drives the
		// merge statement.
		try
		{
			// Copy data from the temp table to the source table
			DbUtils.mergeTable(this, tempNode, columnInfo, sourceNode, options);
		}
		catch (Exception ex)
		{
			throw DataAccessMessages.createException(getDbName(), "Failed to merge temp table '{0}' to table '{1}'. Error message: [{2}].", tempNode.toPlainName(),
					getFullTableName(sourceNode), StringUtil.getMessage(ex));
		}
	}

	/**
	 * This function retrieves the name of the driver.
	 * 
	 * @return the configured provider name, or the default driver name.
	 */
	@Override
	public String getDbName()
	{
		// Try to retrieve the provider name
		String providerName = getConnectionProperty("providername");
		// A configured provider name takes precedence, so error messages and logs show that name
		// instead of the default.
		if (!StringUtil.isEmpty(providerName))
			return providerName;

		// Return the default name
		return "SQLStandardDriver";
	}

	/**
	 * This function creates the JDBC driver used by the connection.
	 * 
	 * @param driverName
	 *            - the name of the driver.
	 * @param connectionString
	 *            - the connection string for creating the default instance of the driver.
	 * @param connectionSettings
	 *            - the connection settings for creating the driver.
	 * @return the JDBC driver.
	 */
	@Override
	protected SqlValue createDriver(String driverName, String connectionString, HashMap<String, String> connectionSettings) throws Exception
	{
		// Create the driver by its name
		return SqlValue.createForName(driverName);
	}

	/**
	 * This function creates the SQL text processor instance to augment the SQL query.
	 * 
	 * @return the SQL text processor instance to augment the SQL query.
	 */
	@Override
	protected SchemaQualifyingRewriter createQueryProcessor()
	{
		// Nothing to do
		return null;
	}

	/**
	 * This function builds the connection string from the connection settings.
	 * 
	 * @param connectionSettings
	 *            - the connection settings to build from.
	 * @return the connection string built from the connection settings.
	 */
	@Override
	protected String buildConnectionString(HashMap<String, String> connectionSettings) throws Exception
	{
		// Nothing to do
		return null;
	}

	/**
	 * This function retrieves the information on the database capabilities.
	 * 
	 * @return the database information.
	 */
	@Override
	public DatabaseInfo getDatabaseInfo() throws Exception
	{
		// Call parent to do the work
		DatabaseInfo dbInfo = super.getDatabaseInfo().copy();
		// Both flags default to false when the property is missing or unparsable, and they
		// override what the parent reported.
		String isLowerCase = getConnectionProperty("storeslowercaseidentifiers");
		String isUpperCase = getConnectionProperty("storesuppercaseidentifiers");
		// The copy above keeps these overrides out of the parent's shared DatabaseInfo.
		dbInfo.setStoresLowerCaseIdentifiers(StringUtil.parseBooleanStrict(isLowerCase, false));
		dbInfo.setStoresUpperCaseIdentifiers(StringUtil.parseBooleanStrict(isUpperCase, false));
		return dbInfo;
	}

	/**
	 * This function builds the type table from the types the JDBC driver reports.
	 * 
	 * @return the type table, one entry per reported type, in the driver's order.
	 */
	@Override
	protected Vector createDataTypes() throws Exception
	{
		// Make sure the connection is valid
		ensureConnected();

		Vector dataTypes = new Vector();
		ResultSetReader reader = new ResultSetReader(this.connection.getMetaData().getTypeInfo());
		try
		{
			while (reader.next())
			{
				String typeName = reader.getString("TYPE_NAME");
				int jdbcType = reader.getIntOrDefault("DATA_TYPE", java.sql.Types.OTHER);
				boolean unsigned = isUnsigned(typeName) || reader.getBooleanOrDefault("UNSIGNED_ATTRIBUTE", false);
				String createParams = reader.getStringOrDefault("CREATE_PARAMS", null);
				if (StringUtil.isEmpty(createParams))
					createParams = null;

				NativeDataType dataType = new NativeDataType();
				dataType.typeName = typeName;
				dataType.reportedTypeCode = jdbcType;
				dataType.typeCode = toUnsignedType(jdbcType, unsigned);
				dataType.columnSize = reader.getIntOrDefault("PRECISION", 0);
				dataType.jdbcTypeName = getDataTypeName(jdbcType);
				dataType.createParams = createParams;
				// One size parameter fills {0}; a second (the scale) fills {1}.
				if (createParams == null)
					dataType.createFormat = typeName;
				else if (createParams.indexOf(',') < 0)
					dataType.createFormat = typeName + "({0})";
				else
					dataType.createFormat = typeName + "({0},{1})";
				dataType.useSsl = createParams == null;
				dataType.autoCommit = createParams == null || createParams.indexOf(',') < 0;
				if (!dataType.autoCommit)
				{
					dataType.defaultPrecision = String.valueOf(dataType.columnSize);
					dataType.defaultScale = String.valueOf(reader.getIntOrDefault("MAXIMUM_SCALE", 0));
					dataType.maxScale = dataType.defaultPrecision;
					dataType.minScale = String.valueOf(reader.getIntOrDefault("MINIMUM_SCALE", 0));
				}
				dataTypes.add(dataType);
			}
		}
		finally
		{
			reader.close();
		}
		return dataTypes;
	}

	/**
	 * This function tells whether values of a native type are unsigned.
	 * 
	 * @param dataType
	 *            - the native type name.
	 * @return true when the type name says UNSIGNED.
	 */
	protected boolean isUnsigned(String dataType)
	{
		return dataType != null && dataType.toUpperCase().contains("UNSIGNED");
	}

	/**
	 * This function replaces the parentheses in the name.
	 * 
	 * @param name
	 *            - the table name to sanitize.
	 * @return the sanitized table name which has the parentheses replaced with underscores.
	 */
	protected String sanitizeName(String name)
	{
		// Verify parameters
		if (StringUtil.isEmpty(name))
			return name;

		// Replace parentheses if any
		StringBuilder builder = new StringBuilder();
		// Only parentheses are replaced, one for one, so the length is unchanged: "t(1)" becomes
		// "t_1_".
		for (int i = 0; i < name.length(); i++)
		{
			// Replace parentheses with underscore
			char chItem = name.charAt(i);
			if (chItem == '(' || chItem == ')')
				builder.append('_');
			else
				builder.append(chItem);
		}

		// Return the sanitized name
		return builder.toString();
	}
}
