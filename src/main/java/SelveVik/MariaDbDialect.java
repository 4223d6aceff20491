/*
 * Adapts the generic database access layer to MariaDB by overriding its hooks for settings,
 * catalog and schema listing, driver loading, connection-string building and parsing, value
 * reading and conversion, and the native type table. mergeTable and createTempTable build SQL text
 * and run it through the inherited execute path, wrapped in a SqlStatement and a NamedHandle.
 * createTempTable copies a source table's structure by reading its SHOW CREATE TABLE output and
 * renaming the table with buildCreateTableSql. The custom type code 66647 registered in
 * createDataTypes is the one convertValue turns into strings, and readValue shifts timestamps to
 * UTC when storeGmtDateTime is set.
 */
package SelveVik;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class MariaDbDialect extends AbstractDbDataAccess
{
    /**
     * Prefixes removed by parseOptions before the rest of the connection string is matched against
     * the server, port and database template.
     */
    private static final String[] URL_PREFIXES = { "jdbc:mariadb:" };

    public MariaDbDialect(ConnectionView connectionInfo)
    {
        super(connectionInfo);
    }

    @Override
    public DataAccessCapabilities getSettings()
    {
        // The base settings are reused and only the required properties and enabled flag are
        // overridden; the result is also kept in the capabilities field.
        capabilities = super.getSettings();

        // Marks database and server as the key connection properties of this dialect.
        capabilities.keyProperties = new String[] { "database", "server" };
        capabilities.enabled = true;

        return capabilities;
    }

    @Override
    public CatalogEntry[] getCatalogs() throws Exception
    {
        // The connection must be open before its metadata is read, so ensureConnected runs first.
        ensureConnected();

        logMessage("Invoking getCatalogs()", 5);

        DatabaseMetaData dmd = connection.getMetaData();
        ResultSetReader reader = new ResultSetReader(dmd.getCatalogs());

        return readCatalogs(reader);
    }

    @Override
    public NameList[] getSchemas(String catalog) throws Exception
    {
        ensureConnected();

        logMessage(StringUtil.formatMessage("Invoking getSchemas({0})", new String[] { catalog }), 5);

        DatabaseMetaData dmd = connection.getMetaData();
        // A null schema pattern asks JDBC for every schema in the given catalog, with no name
        // filtering.
        ResultSetReader reader = new ResultSetReader(dmd.getSchemas(catalog, null));

        return readSchemas(reader, catalog);
    }

    @Override
    public void mergeTable(TableSource sourceTable, TableSource targetTable, CacheWriteOptions options) throws Exception
    {
        // Fails fast with a message naming this dialect when merge is not supported, before any
        // identifier or column lookup.
        if (!supportsMerge())
            throw new TextException(DataAccessMessages.format("The merge operation is not supported in {0} data base.", this.getDbName()));

        // The target's name parts are normalized so the column lookup and the merge SQL use the
        // same spelling of the table.
        String tableName = normalizeIdentifier(targetTable.getName());

        TableSource target = TableSource.builderOf(
                normalizeIdentifier(targetTable.getSchema()),
                normalizeIdentifier(targetTable.getTable()),
                tableName)
                .build();

        // The target's columns give both the full column list for the merge and the positions of
        // the key columns.
        ColumnDescriptor[] columns = getColumns(target.getSchema(), target.getTable(), target.getName(), null);

        List columnNames = new ArrayList();
        List positionList = new ArrayList();

        for (int i = 0, n = columns.length; i < n; i++)
        {
            ColumnDescriptor column = columns[i];
            columnNames.add(column.getColumnName());

            // Key positions are indexes into the columns array; for columns [id, name, ts] with
            // only id as a key, keyPositions becomes {0}.
            if (DbUtils.isKeyColumn(column, options))
                positionList.add(i);
        }

        int[] keyPositions = new int[positionList.size()];

        for (int i = 0; i < keyPositions.length; ++i)
            keyPositions[i] = ((Integer)positionList.get(i)).intValue();

        // Only the target name is normalized; the source table's full name is used as passed in.
        String sql = renderMerge(getFullTableName(target), getFullTableName(sourceTable), columnNames, keyPositions);

        SqlStatement qt = new SqlStatement(sql, null, OpType.UNKNOWN);
        // The generated merge statement is executed on the session's connection with no
        // parameters.
        NamedHandle context = new NamedHandle(qt, 1);

        execute(context, null, 0);
    }

    @Override
    public TableSource createTempTable(TableSource sourceTable, TableSource targetTable, boolean drop, CacheWriteOptions options) throws Exception
    {
        // The temp table name is normalized the same way mergeTable normalizes its target.
        String tableName = normalizeIdentifier(targetTable.getName());

        TableSource tempTableName = TableSource.builderOf(
                normalizeIdentifier(targetTable.getSchema()),
                normalizeIdentifier(targetTable.getTable()),
                tableName)
                .build();

        String fullTableName = getFullTableName(tempTableName);

        // With drop set, any existing table of the same name is removed first, so the CREATE below
        // does not fail on an existing table.
        if (drop)
        {
            String sql = "DROP TABLE IF EXISTS " + fullTableName;

            SqlStatement qt = new SqlStatement(sql, null, OpType.UNKNOWN);
            NamedHandle context = new NamedHandle(qt, 1);

            execute(context, null, 0);
        }

        String sql = null;

        ResultSetReader reader = null;

        try
        {
            // SHOW CREATE TABLE returns one row whose "Create Table" column holds the full DDL of
            // the source table.
            String select = "SHOW CREATE TABLE " + getFullTableName(sourceTable);
            reader = executeSimpleQuery(select, null);

            if (reader.next())
            {
                String ddl = reader.getString("Create Table");

                // An empty DDL string aborts with an error naming both the temp table and the
                // source table.
                if (StringUtil.isEmpty(ddl))
                    throw DataAccessMessages.createException(this.getDbName(), "Failed to create the temp table '{0}'. Error message: [{1}].", fullTableName,
                            StringUtil.format("Unable to retrieve the create table information for the original table '{0}'.", sourceTable.toPlainName()));

                // Only the first result row is used; its DDL is rewritten to name the temp table.
                sql = buildCreateTableSql(ddl, fullTableName);
            }
        }
        finally
        {
            // The reader is closed in finally so the query's result set is released even when
            // reading the DDL throws.
            if (reader != null)
                reader.close();
        }

        SqlStatement qt = new SqlStatement(sql, null, OpType.UNKNOWN);
        NamedHandle context = new NamedHandle(qt, 1);

        execute(context, null, 0);

        // Returns the normalized temp table name, which callers use in place of the name they
        // passed in.
        return tempTableName;
    }

    @Override
    public String getDbName()
    {
        return "Maria";
    }

    @Override
    protected SqlValue createDriver(String url, String className, HashMap map) throws Exception
    {
        // The url, class name and option map are not used; the MariaDB JDBC driver class is always
        // the one loaded.
        return SqlValue.createForName("org.mariadb.jdbc.Driver");
    }

    @Override
    protected SchemaQualifyingRewriter createQueryProcessor()
    {
        return new SchemaQualifyingRewriter(this, true, true);
    }

    @Override
    protected String readTableCatalog(ResultSetReader reader) throws Exception
    {
        // Catalog names come from the TABLE_CATALOG column of the metadata rows.
        return reader.getString("TABLE_CATALOG");
    }

    @Override
    protected String buildConnectionString(HashMap map) throws Exception
    {
        StringBuffer connectionString = new StringBuffer();

        String server = (String)map.get("server");

        if (server != null && server.length() > 0)
        {
            connectionString.append("jdbc:mysql://")
                    .append(server)
                    .append(":");
        }
        else
        {
            throw new FunctionException(this.getDbName(), "You must provide a server to connect.");
        }

        String port = (String)map.get("port");

        if (port != null && port.length() > 0)
        {
            connectionString.append(port)
                    .append("/");
        }
        else
        {
            throw new FunctionException(this.getDbName(), "To connect please provide a value for port.");
        }

        String database = (String)map.get("database");

        if (database != null && database.length() > 0)
            connectionString.append(database)
                    .append("?");

        String user = (String)map.get("user");

        if (user != null && user.length() > 0)
            connectionString.append("user=")
                    .append(user)
                    .append("&");

        String password = (String)map.get("password");

        if (password != null && password.length() > 0)
            connectionString.append("password=")
                    .append(password);

        return connectionString.toString();
    }

    @Override
    protected String buildIdentityValueSql(String columnName, String catalogName, String schemaName, String tableName) throws Exception
    {
        TableSource name = TableSource.builderOf(catalogName, schemaName, tableName).build();

        return StringUtil.formatMessage("SELECT LAST_INSERT_ID() AS `{0}` FROM {1}", new String[] { columnName, getFullTableName(name) });
    }

    @Override
    public Object convertValue(Object value, int dataType, int precision) throws Exception
    {
        // 66647 is the type code of the VARCHAR(36) entry in createDataTypes, whose jdbcTypeName
        // is UUID.
        if (dataType == 66647 && value != null) // UUID values are stored as text
            return value.toString();

        return super.convertValue(value, dataType, precision);
    }

    @Override
    protected int mapDataType(int type)
    {
        // BLOB columns keep the BLOB code here instead of taking the base class mapping.
        if (type == Types.BLOB)
            return Types.BLOB;

        return super.mapDataType(type);
    }

    /**
     * Skips the CREATE and TABLE tokens and the table name, then keeps the rest of the DDL from
     * the parser's position. For "CREATE TABLE `orders` (id INT) ENGINE=InnoDB" and tableName
     * `tmp`, the result is "CREATE TABLE `tmp` (id INT) ENGINE=InnoDB".
     */
    private String buildCreateTableSql(String ddl, String tableName) throws Exception
    {
        SqlTokenReader parser = new SqlTokenReader(ddl);

        parser.skipToken("CREATE");
        parser.skipToken("TABLE");

        RoutineParser.parseName(parser);

        return "CREATE TABLE " + tableName + " " + ddl.substring(parser.getPosition());
    }

    @Override
    protected Object readValue(ResultSet resultSet, int ordinal, int dataType) throws Exception
    {
        // The ordinal is zero-based while JDBC columns start at 1, hence the +1 in each getter
        // call.
        if (dataType == Types.LONGVARBINARY)
            return resultSet.getBinaryStream(ordinal + 1);

        if (dataType == Types.LONGVARCHAR)
            return resultSet.getString(ordinal + 1);

        if (dataType == Types.TIMESTAMP)
        {
            Timestamp ts = resultSet.getTimestamp(ordinal + 1);

            // A null timestamp stays null; only non-null values are converted to UTC when
            // storeGmtDateTime is set.
            if (this.storeGmtDateTime)
                return ts != null ? toUtcTimestamp(ts) : null;

            return ts;
        }

        return super.readValue(resultSet, ordinal, dataType);
    }

    @Override
    protected Vector createDataTypes()
    {
        // Each entry pairs a native type name with a type code, a column size and a create format
        // whose {0} and {1} placeholders line up with the names in createParams.
        Vector types = new Vector();

        NativeDataType type = null;

        type = new NativeDataType();
        type.typeName = "VARCHAR";
        type.typeCode = Types.VARCHAR;
        // VARCHAR is listed with a 255 size, and LONGTEXT, added next under the same code, covers
        // sizes up to Integer.MAX_VALUE.
        type.columnSize = 255;
        type.createFormat = "VARCHAR({0})";
        type.createParams = "length";
        type.jdbcTypeName = "VARCHAR";
        type.useSsl = false;
        type.autoCommit = true;
        type.maxScale = null;
        type.minScale = null;

        types.add(type);

        type = new NativeDataType();
        type.typeName = "LONGTEXT";
        type.typeCode = Types.VARCHAR;
        type.columnSize = Integer.MAX_VALUE;
        type.createFormat = "LONGTEXT";
        type.createParams = null;
        type.jdbcTypeName = "VARCHAR";
        type.useSsl = true;
        type.autoCommit = true;
        type.maxScale = null;
        type.minScale = null;

        types.add(type);

        type = new NativeDataType();
        type.typeName = "CHAR";
        type.typeCode = Types.CHAR;
        type.columnSize = 255;
        type.createFormat = "CHAR({0})";
        type.createParams = "length";
        type.jdbcTypeName = "CHAR";
        type.useSsl = false;
        type.autoCommit = true;
        type.maxScale = null;
        type.minScale = null;

        types.add(type);

        // This entry sets reportedTypeCode to VARCHAR and typeCode to CHAR, so LONGTEXT is listed under
        // both codes.
        type = new NativeDataType();
        type.typeName = "LONGTEXT";
        type.reportedTypeCode = Types.VARCHAR;
        type.typeCode = Types.CHAR;
        type.columnSize = Integer.MAX_VALUE;
        type.createFormat = "LONGTEXT";
        type.createParams = null;
        type.jdbcTypeName = "CHAR";
        type.useSsl = true;
        type.autoCommit = true;
        type.maxScale = null;
        type.minScale = null;

        types.add(type);

        type = new NativeDataType();
        type.typeName = "BIT";
        type.typeCode = Types.BOOLEAN;
        type.columnSize = 5;
        type.createFormat = "BIT";
        type.createParams = null;
        type.jdbcTypeName = "BIT";
        type.useSsl = true;
        type.autoCommit = true;
        type.maxScale = null;
        type.minScale = null;

        types.add(type);

        type = new NativeDataType();
        type.typeName = "BINARY";
        type.typeCode = Types.BINARY;
        type.columnSize = Integer.MAX_VALUE;
        type.createFormat = "BINARY({0})";
        type.createParams = "length";
        type.jdbcTypeName = "BINARY";
        type.useSsl = false;
        type.autoCommit = true;
        type.maxScale = null;
        type.minScale = null;

        types.add(type);

        type = new NativeDataType();
        type.typeName = "LONGBLOB";
        type.typeCode = Types.VARBINARY;
        type.columnSize = Integer.MAX_VALUE;
        type.createFormat = "LONGBLOB";
        type.createParams = null;
        type.jdbcTypeName = "VARBINARY";
        type.useSsl = true;
        type.autoCommit = true;
        type.maxScale = null;
        type.minScale = null;

        types.add(type);

        type = new NativeDataType();
        type.typeName = "BIGINT";
        type.typeCode = Types.BIGINT;
        type.columnSize = 19;
        type.createFormat = "BIGINT";
        type.createParams = null;
        type.jdbcTypeName = "BIGINT";
        type.useSsl = true;
        type.autoCommit = true;
        type.maxScale = null;
        type.minScale = null;

        types.add(type);

        type = new NativeDataType();
        type.typeName = "INT";
        type.typeCode = Types.INTEGER;
        type.columnSize = 10;
        type.createFormat = "INT";
        type.createParams = null;
        type.jdbcTypeName = "INTEGER";
        type.useSsl = true;
        type.autoCommit = true;
        type.maxScale = null;
        type.minScale = null;

        types.add(type);

        type = new NativeDataType();
        type.typeName = "SMALLINT";
        type.typeCode = Types.SMALLINT;
        type.columnSize = 5;
        type.createFormat = "SMALLINT";
        type.createParams = null;
        type.jdbcTypeName = "SMALLINT";
        type.useSsl = true;
        type.autoCommit = true;
        type.maxScale = null;
        type.minScale = null;

        types.add(type);

        type = new NativeDataType();
        type.typeName = "FLOAT";
        type.typeCode = Types.FLOAT;
        type.columnSize = 24;
        type.createFormat = "FLOAT";
        type.createParams = null;
        type.jdbcTypeName = "FLOAT";
        type.useSsl = true;
        type.autoCommit = true;
        type.maxScale = null;
        type.minScale = null;

        types.add(type);

        type = new NativeDataType();
        type.typeName = "DOUBLE";
        type.typeCode = Types.DOUBLE;
        type.columnSize = 53;
        type.createFormat = "DOUBLE";
        type.createParams = null;
        type.jdbcTypeName = "DOUBLE";
        type.useSsl = true;
        type.autoCommit = true;
        type.maxScale = null;
        type.minScale = null;

        types.add(type);

        type = new NativeDataType();
        type.typeName = "DECIMAL";
        type.typeCode = Types.DECIMAL;
        // DECIMAL allows a precision of up to 65, with scale limited to the range 0 to 30 by
        // minScale and maxScale.
        type.columnSize = 65;
        type.createFormat = "DECIMAL({0}, {1})";
        type.createParams = "precision, scale";
        type.jdbcTypeName = "DECIMAL";
        type.useSsl = true;
        type.autoCommit = false;
        type.maxScale = "30";
        type.minScale = "0";

        types.add(type);

        type = new NativeDataType();
        type.typeName = "DATE";
        type.typeCode = Types.DATE;
        type.columnSize = 3;
        type.createFormat = "DATE";
        type.createParams = null;
        type.jdbcTypeName = "DATE";
        type.useSsl = true;
        type.autoCommit = true;
        type.maxScale = null;
        type.minScale = null;

        types.add(type);

        type = new NativeDataType();
        type.typeName = "TIME";
        type.typeCode = Types.TIME;
        type.columnSize = 5;
        type.createFormat = "TIME";
        type.createParams = null;
        type.jdbcTypeName = "TIME";
        type.useSsl = true;
        type.autoCommit = true;
        type.maxScale = null;
        type.minScale = null;

        types.add(type);

        // TIMESTAMP uses the custom code 132184 as its default, with reportedTypeCode holding the standard
        // JDBC TIMESTAMP code.
        type = new NativeDataType();
        type.typeName = "TIMESTAMP";
        type.typeCode = 132184;
        type.reportedTypeCode = Types.TIMESTAMP;
        type.columnSize = 8;
        type.createFormat = "TIMESTAMP";
        type.createParams = null;
        type.jdbcTypeName = "TIMESTAMP";
        type.useSsl = true;
        type.autoCommit = true;
        type.maxScale = null;
        type.minScale = null;

        types.add(type);

        type = new NativeDataType();
        type.typeName = "VARCHAR(36)";
        type.typeCode = 66647;
        type.reportedTypeCode = Types.VARCHAR;
        type.columnSize = 36;
        type.createFormat = "VARCHAR({0})";
        // Unlike the plain VARCHAR entry, this one has no createParams, so its size comes only
        // from columnSize 36.
        type.createParams = null;
        type.jdbcTypeName = "UUID";
        type.useSsl = false;
        type.autoCommit = false;
        type.maxScale = null;
        type.minScale = null;

        types.add(type);

        type = new NativeDataType();
        type.typeName = "DATETIME";
        // DATETIME, not TIMESTAMP, is the entry listed under the standard Types.TIMESTAMP code.
        type.typeCode = Types.TIMESTAMP;
        type.columnSize = 6;
        type.createFormat = "DATETIME";
        type.createParams = null;
        type.jdbcTypeName = "TIMESTAMP";
        type.useSsl = true;
        type.autoCommit = true;
        type.maxScale = null;
        type.minScale = null;

        types.add(type);

        return types;
    }

    @Override
    protected Hashtable parseOptions(String connectionString) throws Exception
    {
        String positional = stripPrefix(connectionString, URL_PREFIXES);
        // The stripped string is matched against the Server:Port/Database template and the
        // resulting text is parsed into an option table.
        positional = StringUtil.parseUrlParts(positional, "${Server}:${Port}/${Database}");

        return ConnectionStringParser.parse(positional);
    }

    public static boolean isMariaDbDriver(String driver)
    {
        // Empty driver names return false before any comparison; otherwise either the alias MARIA
        // or the MariaDB driver class name matches.
        return !StringUtil.isEmpty(driver) && (StringUtil.equalsIgnoreCaseDefault(driver, "MARIA") || StringUtil.equalsIgnoreCaseDefault(driver, "org.mariadb.jdbc.Driver"));
    }
}
