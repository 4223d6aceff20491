/*
 * Extends StandardDriver to turn on temporary-table support, rewrite bare-name rename targets
 * before SQL text is built, supply a fixed table of native type mappings, read column metadata
 * from the sys_tablecolumns table, and create temp tables by copying another table's definition.
 * getColumns builds a parameterized WHERE clause, queryColumns runs it and closes the reader, and
 * readColumns turns each row into a ColumnDescriptor. The server major version from
 * getServerVersion picks LOCAL TEMP or TEMP in both getTemporaryKeyword and createTempTable.
 * withDefault maps a VARIANT type name to the same code that the VARIANT entry of createDataTypes
 * uses, and readColumns stores its result in each column's extended info.
 */
package SelveVik;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.sql.Types;

public class TempTableDialect extends StandardDriver
{
	/**
	 * Only forwards the connection info to StandardDriver; this class adds no constructor state of
	 * its own.
	 */
	public TempTableDialect( ConnectionView connectionInfo )
	{
		super( connectionInfo );
	}
	
	// PUBLIC BEHAVIOR
	
	/** Get the default settings for the capabilities */
	@Override
	public DataAccessCapabilities getSettings()
	{
		// Stores the base settings in the inherited capabilities field and then sets two flags on
		// that same object, so the field and the return value are one object.
		capabilities = super.getSettings();
        capabilities.supportsTemporaryTables = true;
        capabilities.familyDriver = true;
		return capabilities;
	}

	/** Build a query text from the QueryText. */
	@Override
	public String buildSqlText( ResultNode statement ) throws Exception
	{
        //
        // A rename target given only as a bare name is rebuilt with the schema
        // and table parts of the table being renamed.
        //
        if ( statement instanceof AlterTableStatement )
        {
            // Only a RENAME_TABLE action is rewritten; every other ALTER TABLE action reaches the
            // base builder unchanged.
            AlterTableStatement ast = (AlterTableStatement)statement;
            if (ast.getAction().getSource() == CommandType.RENAME_TABLE) {
                TableSource table = ast.getRoot();
                TableSource target = ((RenameTableCommand)ast.getAction()).getTarget();
                // The target counts as bare only when both its schema and table parts are empty;
                // the replacement keeps the bare name and takes its schema and table parts from
                // the table being renamed.
                if (StringUtil.isEmpty(target.getSchema()) && StringUtil.isEmpty(target.getTable())) {
                    String name = target.getName();
                    RenameTableCommand rename = new RenameTableCommand(
                            TableSource.builderOf(table.getSchema(), table.getTable(), name).build());
                    // The new action is set on the statement object itself, so the caller's
                    // AlterTableStatement stays rewritten after this method returns.
                    ast.setAction(rename);
                }
            }
            // ast is the same object as statement, so this passes the possibly rewritten statement
            // on.
            return super.buildSqlText(ast);
        }

        // Statements other than ALTER TABLE go straight to the base builder.
        return super.buildSqlText(statement);
	}
 
    /** Create default mappings with data types */
    @Override
    protected Vector createDataTypes() throws SQLException
    {
        // The fixed mappings are built first, so they are returned even when the server's type
        // info can't be read below.
        Vector dataTypes = new Vector();
        NativeDataType dataType;
        
        dataType = new NativeDataType();
        dataType.typeName = "VARCHAR";
        dataType.typeCode = Types.VARCHAR;
        // VARCHAR has no create parameter, so its size is the fixed 16777216 rather than a length
        // given at creation.
        dataType.columnSize = 16777216;
        dataType.createFormat = "VARCHAR";
        dataType.createParams = null;
        dataType.jdbcTypeName = "VARCHAR";
        dataType.useSsl = true;
        dataType.autoCommit = true;
        dataType.defaultPrecision = null;
        dataType.defaultScale = null;
        dataTypes.add( dataType );

        dataType = new NativeDataType();
        dataType.typeName = "CHAR";
        dataType.typeCode = Types.CHAR;
        // CHAR, BINARY and VARBINARY take their length through the {0} slot of createFormat, as
        // named by createParams.
        dataType.columnSize = Integer.MAX_VALUE;
        dataType.createFormat = "CHAR({0})";
        dataType.createParams = "length";
        dataType.jdbcTypeName = "CHAR";
        dataType.useSsl = false;
        dataType.autoCommit = true;
        dataType.defaultPrecision = null;
        dataType.defaultScale = null;
        dataTypes.add( dataType );
        
        dataType = new NativeDataType();
        dataType.typeName = "VARIANT";
        // VARIANT sets both reportedTypeCode and typeCode to 65536, the same code withDefault returns for a
        // VARIANT type name.
        dataType.reportedTypeCode = 65536;
        dataType.typeCode = 65536;
        dataType.columnSize = Integer.MAX_VALUE;
        dataType.createFormat = "VARIANT";
        dataType.createParams = "length";
        dataType.jdbcTypeName = "VARIANT";
        dataType.useSsl = true;
        dataType.autoCommit = true;
        dataType.defaultPrecision = null;
        dataType.defaultScale = null;
        // The OR sets one bit on top of whatever value a new NativeDataType starts with, rather
        // than replacing it.
        dataType.retries |= 2;
        dataTypes.add( dataType );

        dataType = new NativeDataType();
        dataType.typeName = "BIT";
        // BIT is registered under Types.BOOLEAN, not Types.BIT.
        dataType.typeCode = Types.BOOLEAN;
        dataType.columnSize = 1;
        dataType.createFormat = "BIT";
        dataType.createParams = null;
        dataType.jdbcTypeName = "BIT";
        dataType.useSsl = true;
        dataType.autoCommit = true;
        dataType.defaultPrecision = null;
        dataType.defaultScale = null;
        dataTypes.add( dataType );

        dataType = new NativeDataType();
        dataType.typeName = "BINARY";
        dataType.typeCode = Types.BINARY;
        // 8*1024*1024 gives 8388608, the same size used for VARBINARY.
        dataType.columnSize = 8*1024*1024;
        dataType.createFormat = "BINARY({0})";
        dataType.createParams = "length";
        dataType.jdbcTypeName = "BINARY";
        dataType.useSsl = false;
        dataType.autoCommit = true;
        dataType.defaultPrecision = null;
        dataType.defaultScale = null;
        dataTypes.add( dataType );

        dataType = new NativeDataType();
        dataType.typeName = "VARBINARY";
        dataType.typeCode = Types.VARBINARY;
        dataType.columnSize = 8*1024*1024;
        dataType.createFormat = "VARBINARY({0})";
        dataType.createParams = "length";
        dataType.jdbcTypeName = "VARBINARY";
        dataType.useSsl = false;
        dataType.autoCommit = true;
        dataType.defaultPrecision = null;
        dataType.defaultScale = null;
        dataTypes.add( dataType );

        dataType = new NativeDataType();
        dataType.typeName = "BIGINT";
        dataType.typeCode = Types.BIGINT;
        dataType.columnSize = 19;
        dataType.createFormat = "BIGINT";
        dataType.createParams = null;
        dataType.jdbcTypeName = "BIGINT";
        dataType.useSsl = true;
        dataType.autoCommit = true;
        dataType.defaultPrecision = null;
        dataType.defaultScale = null;
        dataTypes.add( dataType );
        
        dataType = new NativeDataType();
        dataType.typeName = "INTEGER";
        dataType.typeCode = Types.INTEGER;
        dataType.columnSize = 10;
        dataType.createFormat = "INTEGER";
        dataType.createParams = null;
        dataType.jdbcTypeName = "INTEGER";
        dataType.useSsl = true;
        dataType.autoCommit = true;
        dataType.defaultPrecision = null;
        dataType.defaultScale = null;
        dataTypes.add( dataType );

        dataType = new NativeDataType();
        dataType.typeName = "SMALLINT";
        dataType.typeCode = Types.SMALLINT;
        dataType.columnSize = 5;
        dataType.createFormat = "SMALLINT";
        dataType.createParams = null;
        dataType.jdbcTypeName = "SMALLINT";
        dataType.useSsl = true;
        dataType.autoCommit = true;
        dataType.defaultPrecision = null;
        dataType.defaultScale = null;
        dataTypes.add( dataType );
        
        dataType = new NativeDataType();
        dataType.typeName = "FLOAT";
        dataType.typeCode = Types.FLOAT;
        dataType.columnSize = 24;
        dataType.createFormat = "FLOAT";
        dataType.createParams = null;
        dataType.jdbcTypeName = "FLOAT";
        dataType.useSsl = true;
        dataType.autoCommit = true;
        dataType.defaultPrecision = null;
        dataType.defaultScale = null;
        dataTypes.add( dataType );

        dataType = new NativeDataType();
        dataType.typeName = "DOUBLE";
        dataType.typeCode = Types.DOUBLE;
        dataType.columnSize = 53;
        dataType.createFormat = "DOUBLE";
        dataType.createParams = null;
        dataType.jdbcTypeName = "DOUBLE";
        dataType.useSsl = true;
        dataType.autoCommit = true;
        dataType.defaultPrecision = null;
        dataType.defaultScale = null;
        dataTypes.add( dataType );

        dataType = new NativeDataType();
        dataType.typeName = "DECIMAL";
        dataType.typeCode = Types.DECIMAL;
        dataType.columnSize = 38;
        // DECIMAL is the only fixed entry with two create parameters and with defaults; 38 and 0
        // line up with the {0} and {1} slots. It is also the only fixed entry with autoCommit
        // false.
        dataType.createFormat = "DECIMAL({0},{1})";
        dataType.createParams = "precision, scale";
        dataType.jdbcTypeName = "DECIMAL";
        dataType.useSsl = true;
        dataType.autoCommit = false;
        dataType.defaultPrecision = "38";
        dataType.defaultScale = "0";
        dataTypes.add( dataType );

        dataType = new NativeDataType();
        dataType.typeName = "DATE";
        dataType.typeCode = Types.DATE;
        dataType.columnSize = 3;
        dataType.createFormat = "DATE";
        dataType.createParams = null;
        dataType.jdbcTypeName = "DATE";
        dataType.useSsl = true;
        dataType.autoCommit = true;
        dataType.defaultPrecision = null;
        dataType.defaultScale = null;
        dataTypes.add( dataType );

        dataType = new NativeDataType();
        dataType.typeName = "TIME";
        dataType.typeCode = Types.TIME;
        dataType.columnSize = 5;
        dataType.createFormat = "TIME";
        dataType.createParams = null;
        dataType.jdbcTypeName = "TIME";
        dataType.useSsl = true;
        dataType.autoCommit = true;
        dataType.defaultPrecision = null;
        dataType.defaultScale = null;
        dataTypes.add( dataType );

        dataType = new NativeDataType();
        // Here typeCode and reportedTypeCode differ (132184 versus 93), and jdbcTypeName is TIMESTAMP_TZ while the
        // other names are TIMESTAMP_LTZ.
        dataType.typeName = "TIMESTAMP_LTZ";
        dataType.typeCode = 132184;
        dataType.reportedTypeCode = Types.TIMESTAMP;
        dataType.columnSize = 8;
        dataType.createFormat = "TIMESTAMP_LTZ";
        dataType.createParams = null;
        dataType.jdbcTypeName = "TIMESTAMP_TZ";
        dataType.useSsl = true;
        dataType.autoCommit = true;
        dataType.defaultPrecision = null;
        dataType.defaultScale = null;
        dataTypes.add( dataType );

        dataType = new NativeDataType();
        dataType.typeName = "TIMESTAMP_NTZ";
        // Unlike TIMESTAMP_LTZ above, this entry uses Types.TIMESTAMP as typeCode and sets no
        // reportedTypeCode.
        dataType.typeCode = Types.TIMESTAMP;
        dataType.columnSize = 8;
        dataType.createFormat = "TIMESTAMP_NTZ";
        dataType.createParams = null;
        dataType.jdbcTypeName = "TIMESTAMP";
        dataType.useSsl = true;
        dataType.autoCommit = true;
        dataType.defaultPrecision = null;
        dataType.defaultScale = null;
        dataTypes.add( dataType );

        ResultSet resultSet;
        
        try
        {
            // Any exception here, not just SQLException, ends the method with only the fixed
            // mappings.
            resultSet = connection.getMetaData().getTypeInfo();
        }
        catch( Exception e )
        {
            return dataTypes;
        }
        
        // Holds the server's type names upper-cased, used only for the UUID check below.
        List availableTypes = new ArrayList();
        
        // A null result set is treated like an empty one, so no UUID mapping is added.
        if ( resultSet != null )
        {
            while ( resultSet.next() )
            {
                // Upper-casing makes the UUID lookup below match whatever letter case the server
                // reports.
                availableTypes.add( resultSet.getString( "TYPE_NAME" ).toUpperCase() );
            }
        }
        
        // The UUID mapping is added only when the server lists a UUID type; it maps to VARCHAR
        // with columnSize 16.
        if ( availableTypes.contains( "UUID" ) )
        {
            dataType = new NativeDataType();
            dataType.typeName = "VARCHAR";
            dataType.typeCode = 66647;
            dataType.reportedTypeCode = Types.VARCHAR;
            dataType.columnSize = 16;
            dataType.createFormat = "VARCHAR";
            dataType.createParams = null;
            // typeName and createFormat stay VARCHAR while jdbcTypeName is UUID, and
            // reportedTypeCode is Types.VARCHAR while typeCode is a separate literal.
            dataType.jdbcTypeName = "UUID";
            dataType.useSsl = false;
            dataType.autoCommit = false;
            dataType.defaultPrecision = null;
            dataType.defaultScale = null;
            dataTypes.add( dataType );
        }

        return dataTypes;
    }

    /**
     * Get columns info for the given catalog, schema and table, read from sys_tablecolumns.
     * The column name pattern is not used.
     */
    @Override
    public ColumnDescriptor[] getColumns(String catalog, String schema,
            String tableNamePattern, String columnNamePattern) throws Exception
    {
        // Runs before the WHERE clause is built or any logging is done.
        ensureConnected();
        logMessage( StringUtil.formatMessage( "Invoking getColumns({0}, {1}, {2})", new String[] { catalog, schema, tableNamePattern} ), 2 );

        final String TAB_COLUMN_INFO = "sys_tablecolumns";

        // Each non-null argument adds one equality test and one bound parameter in the same order,
        // so placeholders and params stay aligned; e.g. a null catalog, schema "s" and table "t"
        // give " WHERE  SchemaName = ? AND  TableName = ?" with params schema then table.
        StringBuilder where = new StringBuilder();
        SqlParameterList params = new SqlParameterList();
        if (catalog != null) {
            // The catalog test always comes first, so here the clause is always empty and only the
            // WHERE branch can run.
            if (where.length() == 0) {
                where.append(" WHERE ");
            }
            where.append(" CatalogName = ?");
            params.add(new SqlParameter("catalog", catalog));
        }
        if (schema != null) {
            if (where.length() == 0) {
                where.append(" WHERE ");
            }
            else {
                where.append(" AND ");
            }
            where.append(" SchemaName = ?");
            params.add(new SqlParameter("schema", schema));
        }
        // Despite its name, tableNamePattern is matched with equality, not as a pattern.
        if (tableNamePattern != null) {
            if (where.length() == 0) {
                where.append(" WHERE ");
            }
            else {
                where.append(" AND ");
            }
            where.append(" TableName = ?");
            params.add(new SqlParameter("table", tableNamePattern));
        }
        // With all three arguments null, the WHERE text is empty and the query reads every row of
        // sys_tablecolumns.
        final String query = "SELECT * FROM " + TAB_COLUMN_INFO + where.toString();

        return queryColumns(query, params);
    }

    /**
     * Runs the query and converts its rows; the finally block closes the reader whether
     * readColumns returns or throws, and if executeSimpleQuery throws, infoReader is still null
     * and nothing is closed.
     */
    private ColumnDescriptor[] queryColumns(String query, SqlParameterList params) throws Exception
    {
        ResultSetReader infoReader = null;
        try
        {
            // Read column info and create output.
            infoReader = executeSimpleQuery(query, params);

            ColumnDescriptor[] columns = readColumns(infoReader);

            // Logged at level 5 after all rows are read, once per call.
            logMessage("Success getColumns. columnCount:" + columns.length, 5);
            return columns;

        }
        finally
        {
            if (infoReader != null)
            {
                infoReader.close();
            }
        }
    }

    /**
     * Walks the reader once, turning each row into one descriptor; a missing value falls back to a
     * default: empty strings, DataType -99, Ordinal -1, IsNullable true, the other flags false,
     * and Length, NumericScale and NumericPrecision 0.
     */
    private ColumnDescriptor[] readColumns(ResultSetReader infoReader) throws Exception {

        List columns = new ArrayList();
        // Read column info and create output.
        if (columns != null) {
            while (infoReader.next()) {

                String catalog = infoReader.getStringOrDefault("CatalogName", "");
                String schema = infoReader.getStringOrDefault("SchemaName", "");
                String table = infoReader.getStringOrDefault("TableName", "");
                String name = infoReader.getStringOrDefault("ColumnName", "");
                int columnType = infoReader.getIntOrDefault("DataType", -99);
                int columnSize = infoReader.getIntOrDefault("Length", 0 );
                int numericScale = infoReader.getIntOrDefault("NumericScale", 0);
                boolean isNullable = infoReader.getBooleanOrDefault("IsNullable", true);
                String remarks = infoReader.getStringOrDefault("Description", "");
                int ordinal =infoReader.getIntOrDefault("Ordinal", -1);
                boolean isAutoIncrement =infoReader.getBooleanOrDefault("IsAutoIncrement", false);
                boolean isGeneratedColumn =infoReader.getBooleanOrDefault("IsGeneratedColumn", false);
                boolean isReadonly =infoReader.getBooleanOrDefault("IsReadOnly", false);
                boolean isKey =infoReader.getBooleanOrDefault("IsKey", false);
                int numericPrecision =infoReader.getIntOrDefault("NumericPrecision", 0);
                boolean isHidden =infoReader.getBooleanOrDefault("IsHidden", false);
                String internalType = infoReader.getStringOrDefault("InternalType", "");
                // extendedInfo alternates a name and a value: SystemDataType with the raw
                // InternalType, then RealDbExtendDataType with the withDefault code as a string;
                // e.g. an InternalType of "variant" gives "65536" whatever DataType is.
                List extendedInfo = new ArrayList<>();
                extendedInfo.add("SystemDataType");
                extendedInfo.add(internalType);
                extendedInfo.add("RealDbExtendDataType");
                extendedInfo.add(withDefault(internalType,columnType) + "");
                ColumnDescriptor column = new ColumnDescriptor(ordinal, catalog, schema, table, name,
                        columnType, 0, columnSize, numericPrecision, numericScale, isGeneratedColumn, true, isHidden, isNullable,
                        isReadonly, isKey, isAutoIncrement,  remarks, null, extendedInfo);

                // Logged at level 2 for each column, with the values read back from the built
                // descriptor.
                logMessage( StringUtil.formatMessage(
                        "ColumnInfo Catalog:{0}, Schema:{1}, Name:{2}, TypeName:{3}, TypeCode:{4}, Size:{5}, Precision:{6}, Scale:{7}, IsKey:{8}",
                        new String[] {column.getCatalog(), column.getSchema(), column.getColumnName(), column.getTypeName(), column.getDataType() + "", column.getColumnSize() + "", column.getPrecision() + "",
                                column.getScale() + "", column.isKey() + ""} ), 2 );

                columns.add(column);
            }
        }

        // An empty reader yields a zero-length array, not null.
        return (ColumnDescriptor[]) columns.toArray( new ColumnDescriptor[ columns.size() ] );
    }

    @Override
    public String getTemporaryKeyword(boolean isInBatchMode) throws Exception {
        String ret = null;
        // isInBatchMode has no effect; only the major version decides: 21 or higher gives LOCAL
        // TEMP, and e.g. 20 gives TEMP.
        final int majorver = getServerVersion().first;
        if (majorver >= 21) {
            ret = "LOCAL TEMP";
        }
        else {
            ret = "TEMP";
        }
        return ret;
    }

    @Override
    protected int withDefault(String typeName, int jdbcType) {
        // VARIANT in any letter case maps to 65536 and ignores jdbcType; every other name is
        // passed to StandardDriver's withDefault.
        int defJdbcType = 0;
        if (StringUtil.equalsIgnoreCase("VARIANT", typeName)) {
            defJdbcType = 65536;
        }
        else {
            defJdbcType = super.withDefault(typeName, jdbcType);
        }

        return defJdbcType;
    }

    @Override
    public TableSource createTempTable(TableSource table, TableSource temptable, boolean dropExistingTable
            , CacheWriteOptions settings) throws Exception {
        // Each name part is normalized before the node is built, and this normalized node, not the
        // temptable argument, is what the method returns.
        final String tableNoCatSchema = normalizeIdentifier(temptable.getName());
        TableSource temptableNode = TableSource.builderOf(normalizeIdentifier(temptable.getSchema()), normalizeIdentifier(temptable.getTable()), tableNoCatSchema).build();
        // tablename is used only for the DROP statement and its log message; the CREATE statement
        // calls getFullTableName again.
        final String tablename = getFullTableName(temptableNode);

        // A failed drop is logged and ignored, so creation still goes ahead.
        if (dropExistingTable) {
            final String dropMsg = StringUtil.formatWithArgument("DROP TABLE IF EXISTS {0}", quoteIdentifier(tablename));
            final SqlStatement query = new SqlStatement(dropMsg, null, OpType.UNKNOWN);
            try {
                execute( new NamedHandle(query, 1), null, 0);
            } catch (Exception e) {
                log(2, "Unable to drop the temp table[{0}], error: {1}", new Object[] { tablename, StringUtil.getMessage(e) });
            }
        }

        try {
            // Both the source table and the temp node need a non-empty name; the exception thrown
            // here is wrapped by the catch below like any other failure.
            if (table == null || StringUtil.isEmpty(table.getName()) || temptableNode == null || StringUtil.isEmpty(temptableNode.getName())) {
                throw new Exception("Lack of the original table name or temp table name.");
            }
            String createMsg;
            final int majorver = getServerVersion().first;
            String temp = "TEMP";
            // Below version 21, temp stays TEMP and is what fills the {0} slot of the statement
            // text.
            if (majorver >= 21) {
                temp = "LOCAL TEMP";
            }
            // E.g. on a version 21 server with temp node x and source table y this gives "CREATE
            // LOCAL TEMP TABLE x LIKE y", using the full names from getFullTableName.
            createMsg = StringUtil.formatMessage("CREATE {0} TABLE {1} LIKE {2}", new String[]{temp, getFullTableName(temptableNode), getFullTableName(table)});

            // The CREATE text is wrapped as NATIVEEXECUTE "..." with each double quote inside
            // escaped by a backslash, so a quoted identifier "a" becomes \"a\" within the outer
            // quotes.
            final String nativeQueryStr = "NATIVEEXECUTE \"" + createMsg.replace("\"", "\\\"") + "\"";
            final SqlStatement createQuery = new SqlStatement(nativeQueryStr, null, OpType.UNKNOWN);
            // Unlike the drop, creation goes through executeWithOptions with the inherited
            // queryTimeout.
            this.executeWithOptions( new NamedHandle(createQuery, 1), null, 0, queryTimeout, true);
        } catch (Exception exp) {
            // Any failure in the try block, including the name check, becomes one exception
            // carrying the database name, the temp table's plain name and the original message.
            throw DataAccessMessages.createException(getDbName(), "Failed to create the temp table '{0}'. Error message: [{1}].", new Object[] {temptableNode == null ? "" : temptableNode.toPlainName(), StringUtil.getMessage(exp)});
        }
        return temptableNode;
    }
}
