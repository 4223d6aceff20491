/*
 * Adapts the shared JDBC data-access layer to PostgreSQL: it builds connection URLs, declares
 * capabilities and native column types, and emits PostgreSQL SQL for table locks, temp tables,
 * merges, identity reads and procedure calls. openConnection has to run first, since it sets
 * maxNameLength and the catalogName that getCatalogs and the read*Catalog overrides report for
 * every row. Metadata lookups lower-case their arguments when identifierCaseRules asks for it,
 * shorten table names to maxNameLength, then delegate to AbstractDbDataAccess.
 * createQueryProcessor supplies the inner rewriter for INDEXOF and long table names. Each merge is
 * built as one SQL string and executed in a single call.
 */
package SelveVik;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.sql.DatabaseMetaData;

/**
 * State set by openConnection (catalogName, useLeftJoinMerge and the inherited maxNameLength) is
 * read by the metadata, merge and rewrite paths, so those paths see field defaults until a
 * connection has been opened.
 */
public class PostgreSqlDatabase extends AbstractDbDataAccess {

    /**
     * Prefixes that parseOptions strips from a JDBC URL before reading server, port and database
     * from the remainder, used only when ConnectionStringParser.parseConnectionString throws.
     */
    private static final String[] jdbcUrlPrefixes = new String[] {
        "jdbc:postgresql:",
        "jdbc:cdata:postgresql:"
    };

    public PostgreSqlDatabase(ConnectionView info) {
        super(info);
    }
    
    /**
     * Database name read from the live connection in openConnection; it is reported as the catalog
     * of every catalog, table and procedure row, and stays null until openConnection has read it.
     */
    private String catalogName;
    /**
     * Chooses the merge form: true builds INSERT ... ON CONFLICT through buildUpsertSql, false
     * builds UPDATE plus anti-join INSERT through buildUpdateInsertSql. openConnection sets it to
     * false.
     */
    private boolean useLeftJoinMerge;
    @Override
    public DatabaseInfo getDatabaseInfo() throws Exception {
        // Works on the copy returned by copy() so the two case flags set below go on this result;
        // each flag comes from a connection property, with false passed to parseBooleanStrict as
        // the default.
        DatabaseInfo result = super.getDatabaseInfo().copy();

        result.setStoresLowerCaseIdentifiers(StringUtil.parseBooleanStrict(getProperty("storeslowercaseidentifiers"), false));
        result.setStoresUpperCaseIdentifiers(StringUtil.parseBooleanStrict(getProperty("storesuppercaseidentifiers"), false));
        return result;
    }

    @Override
    public DataAccessCapabilities getSettings() {
        // Starts from the superclass settings and overwrites fields on the inherited capabilities
        // field, so later reads of that field see these PostgreSQL values too.
        capabilities = super.getSettings();

        capabilities.singleCatalog = false;
        capabilities.keyProperties = new String[] {"database", "server"};

        capabilities.singleSchema = false;
        capabilities.supportsProcedures = true;
        capabilities.supportsBatch = true;
        capabilities.transactional = true;
        capabilities.supportsIdentity = true;

        capabilities.mode = DataAccessCapabilities.MODE_0;

        return capabilities;
    }

    @Override
    public String buildSqlText(ResultNode expr) throws Exception {
        // The statement is rewritten in place by queryProcessor, when one is set, before the
        // driver renders it; with no processor the tree is rendered as built.
        SqlStatement sqlStatement = new SqlStatement(expr);

        if (queryProcessor != null) {
            queryProcessor.rewrite(sqlStatement);
        }

        return driver.renderSql(sqlStatement);
    }
    
    
    @Override
    public CatalogEntry[] getCatalogs() throws Exception {
        // Reports exactly one catalog, the connection's database name captured in openConnection;
        // ensureConnected runs first, before catalogName is used.
        ensureConnected();

        String methodName = "Invoking getCatalogs()";
        logMessage(methodName, 5);

        logMessage("Single Catalog:" + catalogName, 5);
        return new CatalogEntry[] { new CatalogEntry(catalogName, null) };
    }
    
    @Override
    public NameList[] getSchemas(String catalog) throws Exception {
        ensureConnected();

        // The catalog is lower-cased only when identifierCaseRules reports lower-case identifiers;
        // otherwise it is passed on unchanged.
        catalog = identifierCaseRules.isLowerCase() ? StringUtil.toLowerCaseInvariant(catalog) : catalog;
        String methodName = StringUtil.formatMessage("Invoking getSchemas({0})", new String[] {catalog});
        logMessage(methodName, 5);

        NameList[] resultList=super.getSchemas(catalog);
        
        return resultList;
    }
    
    @Override
    public RoutineMetadata[] getProcedures(String catalog, String schema,
            String procedureName)
    throws Exception
    {
        // The JDBC lookup asks for procedures in the schema with null catalog and null name
        // pattern; catalog and procedureName are handed to readProcedureInfo together with the
        // reader instead.
        ensureConnected();

        catalog = identifierCaseRules.isLowerCase() ? StringUtil.toLowerCaseInvariant(catalog) : catalog;
        schema = identifierCaseRules.isLowerCase() ? StringUtil.toLowerCaseInvariant(schema) : schema;

        String methodName = StringUtil.formatMessage("Invoking getProcedures({0}, {1})", new String[] {
                catalog, schema});
        logMessage(methodName, 5);

        return readProcedureInfo(
                new ResultSetReader(connection.getMetaData().getProcedures(null,
                        schema, null)), catalog, schema, procedureName);
    }
    
    
    @Override
    public ProcedureColumn[] getProcedureParameters(String catalog, String schema,
            String procedureName) throws Exception {
        ensureConnected();

        catalog = identifierCaseRules.isLowerCase() ? StringUtil.toLowerCaseInvariant(catalog) : catalog;
        schema = identifierCaseRules.isLowerCase() ? StringUtil.toLowerCaseInvariant(schema) : schema;
        // Unlike getProcedures, the procedure name is also case-folded here, because it is passed
        // to getProcedureColumns as the procedure name pattern.
        procedureName = identifierCaseRules.isLowerCase() ? StringUtil
                .toLowerCaseInvariant(procedureName) : procedureName;

        String methodName = StringUtil.formatMessage("Invoking getProcedureParameters({0}, {1}, {2})", new String[] {
                catalog, schema, procedureName});
        logMessage(methodName, 5);

        return readProcedureParameters(
                new ResultSetReader(connection.getMetaData().getProcedureColumns(null,
                        schema, procedureName, null)), catalog, schema,
                procedureName);
    }
    
    @Override
    public RoutineMetadata[] getFunctions(String catalog, String schema,
            String tableName) throws Exception {
        
        // No functions are reported; callers get an empty array rather than null.
        return new RoutineMetadata[0];
    }
    
    @Override
    public ProcedureColumn[] getFunctionParameters(String primaryCatalog,
            String primarySchema, String primaryTable) throws Exception {
        
        // Likewise no function parameters: an empty array is returned.
        return new ProcedureColumn[0];
    }

    
    @Override
    public ColumnDescriptor[] getColumns(String catalog, String schema,
            String tableName,String columnName) throws Exception {
        ensureConnected();

        catalog = identifierCaseRules.isLowerCase() ? StringUtil.toLowerCaseInvariant(catalog) : catalog;
        schema = identifierCaseRules.isLowerCase() ? StringUtil.toLowerCaseInvariant(schema) : schema;
        // The table name is cut to maxNameLength before case folding, so names longer than the
        // configured limit (63 by default) are looked up in their shortened form.
        tableName = truncateName(tableName, maxNameLength);
        tableName = identifierCaseRules.isLowerCase() ? StringUtil.toLowerCaseInvariant(tableName) : tableName;

        String methodName = StringUtil.formatMessage("Invoking getColumns({0}, {1}, {2})", new String[] {
                catalog, schema, tableName});
        logMessage(methodName, 2);

        ColumnDescriptor[] result = super.getColumns(catalog, schema, tableName, null);

        return result;
    }
    
    @Override
    public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema,
            String name) throws Exception {
        ensureConnected();

        catalog = identifierCaseRules.isLowerCase() ? StringUtil.toLowerCaseInvariant(catalog) : catalog;
        schema = identifierCaseRules.isLowerCase() ? StringUtil.toLowerCaseInvariant(schema) : schema;
        // Same truncate-then-fold order as getColumns, so keys are looked up under the shortened
        // table name.
        name = truncateName(name, maxNameLength);
        name = identifierCaseRules.isLowerCase() ? StringUtil.toLowerCaseInvariant(name) : name;

        String methodName = StringUtil.formatMessage("Invoking getPrimaryKeys({0}, {1}, {2})", new String[] {
                catalog, schema, name});
        logMessage(methodName, 5);

        return super.getPrimaryKeys(catalog, schema, name);
    }
    
    @Override
    public ForeignKeyInfo[] getForeignKeys(String catalog, String schema,
            String tableName, int isUnique) throws Exception {
        ensureConnected();

        catalog = identifierCaseRules.isLowerCase() ? StringUtil.toLowerCaseInvariant(catalog) : catalog;
        schema = identifierCaseRules.isLowerCase() ? StringUtil.toLowerCaseInvariant(schema) : schema;
        tableName = truncateName(tableName, maxNameLength);
        tableName = identifierCaseRules.isLowerCase() ? StringUtil.toLowerCaseInvariant(tableName) : tableName;

        // isUnique is turned into text only for the log message; the int itself is forwarded
        // unchanged to the superclass.
        String methodName = StringUtil.formatMessage("Invoking getForeignKeys({0}, {1}, {2}, {3})", new String[] {
                catalog, schema, tableName, isUnique + ""});
        logMessage(methodName, 5);

        return super.getForeignKeys(catalog, schema, tableName, isUnique);
    }
    
    
    @Override
    public void lockTables(List<TableSource> tables, int lockType)
    throws Exception {
        // A null or empty list returns at once, so no BEGIN WORK or LOCK statement is executed.
        if ((tables == null) || (tables.size() == 0)) {
            return;
        } else {
            StringBuilder sqls = null;
            for (int i = 0; i < tables.size(); i++) {

                // The statement text is started on the first table; the list is non-empty here, so
                // sqls is always set by the end of the loop.
                if (sqls == null) {
                    sqls = new StringBuilder();
                    sqls.append("BEGIN WORK;LOCK TABLE ");
                }

                TableSource table = tables.get(i);

                // Names are joined with commas and the lock mode is appended only after the last
                // one. Example: tables a and b with lockType 1 give BEGIN WORK;LOCK TABLE a,b IN
                // SHARE MODE NOWAIT, with each name quoted by identifierCaseRules.
                sqls.append(identifierCaseRules.quote(table.toPlainName()));
                if (i != tables.size() - 1) {
                    sqls.append(",");
                } else {

                    sqls.append(" IN ");

                    // bit 1 = share lock, bit 2 = exclusive lock
                    if ((lockType & 1) != 0) {
                        sqls.append("SHARE");
                    } else if ((lockType & 2) != 0) {
                        sqls.append("ACCESS EXCLUSIVE");
                    } else {
                        // A lockType with neither bit set throws before anything is executed; when
                        // both bits are set, bit 1 is tested first and wins, so lockType 3 gives
                        // SHARE.
                        throw new CodedException2(
                                "PostgreSQLDataAccess", "The lockType is not supported.");
                    }

                    // NOWAIT makes PostgreSQL fail at once with an error instead of waiting when a
                    // requested lock cannot be granted.
                    sqls.append(" MODE NOWAIT");
                }

            }

            if (sqls != null) {
                // BEGIN WORK and LOCK TABLE go out together in one call; PostgreSQL keeps table
                // locks until the transaction ends, which unlockTables does with COMMIT WORK.
                executeWithOptions(new NamedHandle(SqlStatement.parse(
                        sqls.toString()), 1), null, 0, queryTimeout,
                        true);
            }
        }
    }
    
    @Override
    public void unlockTables() throws Exception {
        // Ends the transaction opened by lockTables; because PostgreSQL releases table locks only
        // at transaction end, this commit is what frees them.
        SqlStatement stm = new SqlStatement("COMMIT WORK;", null, OpType.UNKNOWN);
        executeWithOptions(new NamedHandle(stm,
                1), null, 0, queryTimeout, true);
    }
    
    @Override
    public String getFullTableName(TableSource table) throws Exception {
        // A new driver is created from the current type mapping and case rules on every call, and
        // it renders the table reference as SQL text.
        DatabaseDriver sd=DatabaseDriver.create(driver.getTypeMapping());
        sd.setOptions(identifierCaseRules);
        return  sd.getSqlFromRtb(table);
    }
    
    @Override
    public void mergeTable(TableSource target, TableSource source,CacheWriteOptions options)
            throws Exception {
        // Both tables are shortened to maxNameLength first, the same limit applied by the metadata
        // lookups and the query rewriter.
        TableSource newTarget=truncateTable(target,maxNameLength);
        TableSource newSource=truncateTable(source,maxNameLength);

        // No key columns are passed, so each SQL builder falls back to DbUtils.isKeyColumn with
        // options to decide which columns form the match key.
        ColumnDescriptor[] keyColumns=null;
        
        // The column list comes from the source table; every builder uses these names on both
        // tables, so target and source must share them.
        ColumnDescriptor[] columns=getColumns(newSource.getSchema(),newSource.getTable(),newSource.getName(),null);

        String updateSql =null;

        if(useLeftJoinMerge){
            updateSql = buildUpsertSql(newTarget, newSource, columns, keyColumns,options);
        }else{
            updateSql =buildUpdateInsertSql(newTarget,newSource,columns,keyColumns,options);
        }
        
        // The whole merge, which may be two statements separated by a semicolon, runs in a single
        // execute call.
        execute(new NamedHandle(new SqlStatement(updateSql, null, OpType.UNKNOWN),
                  1), null, 0);
    }
    
    
    @Override
    public void mergeTableWithColumns(TableSource target, TableSource source, ColumnDescriptor[] columns, ColumnDescriptor[] keyColumns,CacheWriteOptions options) throws Exception{
        // Same as mergeTable except the caller supplies the column list and key columns; a null
        // keyColumns again falls back to DbUtils.isKeyColumn.
        TableSource newTarget=truncateTable(target,maxNameLength);
        TableSource newSource=truncateTable(source,maxNameLength);

        String mergeSql = null;

        if (useLeftJoinMerge) {
            mergeSql = buildUpsertSql(newTarget, newSource, columns, keyColumns, options);
        } else {
            mergeSql = buildUpdateInsertSql(newTarget,newSource,columns,keyColumns,options);
        }

        execute(new NamedHandle(new SqlStatement(
                mergeSql, null, OpType.UNKNOWN), 1), null, 0);
    }
    
    @Override
    public TableSource createTempTable(TableSource source, TableSource target, boolean dropFirst,CacheWriteOptions options) throws Exception {
        // Both tables are shortened first; only the target's name is kept, so tempTable is built
        // without catalog or schema.
        target=truncateTable(target,maxNameLength);
        source=truncateTable(source,maxNameLength);

        String name=target.getName();
        name = identifierCaseRules.isLowerCase() ? StringUtil.toLowerCaseInvariant(name)
                : name;
        TableSource tempTable=TableSource.builder(name).build();


        String tempTableName = getFullTableName(tempTable);
        // The rendered full name is folded again so the DROP statement uses the same case as the
        // name stored in tempTable.
        tempTableName = identifierCaseRules.isLowerCase() ? StringUtil
                .toLowerCaseInvariant(tempTableName) : tempTableName;

        if (dropFirst) {
            // IF EXISTS keeps the drop from failing when no such table exists; any other failure
            // is only logged at level 2, and creation still goes ahead.
            String statement = StringUtil.formatMessage("DROP TABLE IF EXISTS {0};\n",
                    new String[] {tempTableName});
            try {
                execute(new NamedHandle(new SqlStatement(statement, null, OpType.UNKNOWN),
                        1), null, 0);
            } catch (Exception ex) {
                log(2,
                        "Unable to drop the temp table[{0}], error: {1}",
                        new Object[] {name, StringUtil.getMessage(ex)});
            }
        }

        try {

            // Column definitions are read from the source table, so the new table gets the
            // source's columns; finding none is an error.
            ColumnDescriptor[] columns=getColumns(source.getSchema(),source.getTable(),source.getName(),null);

            if(columns==null || columns.length<1){
                // This exception, like any from DbUtils.createTable, is caught below and rethrown
                // with the temp table name and the original message.
                throw new Exception("Lack of the column information.");
            }

            // LOCAL TEMP is passed unless options exist with indexed false, in which case an empty
            // string is passed instead; null options keep LOCAL TEMP.
            String tmpTable = "LOCAL TEMP";

            if(options!=null && !options.indexed){
                tmpTable="";
            }
            DbUtils.createTable(this, tempTable, columns, tmpTable, null,options);

            return tempTable;
        } catch (Exception ex) {
            throw DataAccessMessages.createException(getDbName(),
                    "Failed to create the temp table '{0}'. Error message: [{1}].", new Object[] {
                            tempTable == null ? "" : tempTable.toPlainName(), StringUtil.getMessage(ex)});

        }
    }
    
    @Override
    public TableSource truncateTableName(TableSource table,
            boolean removeSchema) {
        // With removeSchema set, the truncated table is rebuilt with null catalog and schema; its
        // alias is kept only when it differs from the name and is cleared otherwise.
        TableSource newNode = super.truncateTableName(table, removeSchema);

        if (removeSchema) {
            if (newNode.hasAliasDifferentFromName()) {
                return TableSource.builderOf(null, null, newNode.getName()).setAlias(newNode.getAlias()).build();
            } else {
                return TableSource.builderOf(null, null, newNode.getName()).setAlias((String) null).build();
            }
        } else {
            return newNode;
        }
    }

    @Override
    public String getDbName() {
        return "PostgreSQL";
    }

    @Override
    protected SqlValue createDriver(String drvClass, String drvJar, HashMap<String,String> shouldCloseConnection)
            throws Exception {
        // Ignores drvClass and drvJar and always loads the one fixed driver class name, the same
        // name isPostgreSqlDriver accepts.
        return SqlValue.createForName("cdata.jdbc.postgresql.PostgreSQLDriver");
    }

    @Override
    protected void openConnection(boolean testing) throws Exception {
        // The table-name limit is read before the superclass opens the connection. 63 is the
        // fallback given to parseInt and also PostgreSQL's default identifier length limit; values
        // above 63 and -1 are forced to 63. Example: 100 becomes 63, 30 stays 30, -1 becomes 63.
        maxNameLength = StringUtil.parseInt(getProperty("tablenamemaxsize"), 63);

        if (maxNameLength > 63 || maxNameLength == -1) {
            maxNameLength = 63;
        }

        super.openConnection(testing);

        // catalogName and useLeftJoinMerge are set only when autoCommitLoaded is true after the
        // superclass has connected; an empty database name aborts the open with an error.
        if (autoCommitLoaded) {
            catalogName=connection.getCatalog();
            if(StringUtil.isEmpty(catalogName)){
                throw new CodedException2(getDbName(), "The database name is empty.");
            }

            useLeftJoinMerge = false;
        }
    }

    @Override
    protected SchemaQualifyingRewriter createQueryProcessor() {
        // The two true flags go to SchemaQualifyingRewriter as removeRadix and appendRefTables.
        return new PostgreSqlExpressionRewriter(this, true, true);
    }

    @Override
    protected String readTableCatalog(ResultSetReader reader)
            throws Exception {
            // Ignores the reader and reports the connection's database for every table row,
            // matching the single catalog from getCatalogs.
            return catalogName;
    }

    @Override
    protected String readCatalog(ResultSetReader reader) throws Exception {
        // Same rule for catalog rows: the reader is ignored and catalogName returned.
        return catalogName;
    }
    
    @Override
    protected String readProcedureCatalog(ResultSetReader reader) throws Exception {
        // Same rule for procedure rows: the reader is ignored and catalogName returned.
        return catalogName;
    }
    
    @Override
    public void setQueryTimeout(Statement stm, int timeout) throws Exception {
    }

    @Override
    protected String buildConnectionString(HashMap<String,String> session)
            throws Exception {
        StringBuffer urlBuff = new StringBuffer();

        String server = session.get("host");
        if ((server == null) || (server.length() <= 0)) {
            throw new CodedException2("PostgreSQL", "You must provide a server to connect.");
        }

        urlBuff.append("jdbc:postgresql://").append(server).append(":");

        String port=session.get("port");
        if ((port == null) || (port.length() <= 0)) {
            throw new CodedException2("PostgreSQL", "To connect please provide a value for port.");
        }

        urlBuff.append(port).append("/");

        String database = session.get("database");
        if ((database != null) && (database.length() > 0)) {
            urlBuff.append(database);
        }
        urlBuff.append("?");

        String userId =session.get("userid");
        if ((userId != null) && (userId.length() > 0)) {
            urlBuff.append("user=").append(userId).append("&");
        }

        String password =session.get("password");
        if ((password != null) && (password.length() > 0)) {
            urlBuff.append("password=").append(password);
        }

        return urlBuff.toString();
    }

    @Override
    protected String buildIdentityValueSql(String name, String catalog,
            String schema, String table) throws Exception {
        // Builds SELECT MAX over the quoted column, aliased by the same name. Example: name id on
        // table t with lower-case rules gives SELECT MAX("id") AS id FROM t, where t is the
        // rendered full table name folded to lower case.
        TableSource ref = TableSource.builderOf(catalog, schema, table).build();

        String tableName = getFullTableName(ref);
        tableName = identifierCaseRules.isLowerCase() ? StringUtil
                .toLowerCaseInvariant(tableName) : tableName;
        name = identifierCaseRules.isLowerCase() ? StringUtil.toLowerCaseInvariant(name) : name;

        return StringUtil.formatMessage("SELECT MAX(\"{0}\") AS {1} FROM {2}",
                new String[] {name, name, tableName});
    }

    @Override
    protected PlanFactory createTransferService() {
        // The superclass result is cast to TableSchemaSync, so any other type would throw
        // ClassCastException here.
        TableSchemaSync transferService=(TableSchemaSync)super.createTransferService();
        return transferService;
    }
    
    @Override
    public Object convertValue(Object value, int type, int size)
    throws Exception {

        // DateTime values tagged 2 become java.sql.Time from their Unix milliseconds; other
        // DateTime values pass through as they are. Either way the value then goes to
        // super.convertValue.
        if (value instanceof DateTime) {
            DateTime indate = (DateTime) value;
            if (indate.getTag() == 2) {
                value = new java.sql.Time(indate.getUnixMillis());
            }
        } else if ((value != null) && (type == Types.BOOLEAN)) {
            // Non-Boolean values for a BOOLEAN column return at once as value.equals(1), skipping
            // super.convertValue. By Java equality that is true only for an Integer equal to 1:
            // Integer 1 gives true, Integer 0 or the String "1" gives false.
            if (!(value instanceof Boolean)) {
                return value.equals(1);
            }
        }

        return super.convertValue(value, type, size);
    }
    
    @Override
    protected Object readValue(ResultSet rs, int row, int type)
            throws Exception {
        // TIMESTAMP columns are read through getTimestampValue with the storeGmtDateTime setting;
        // every other type uses the superclass reader.
        if (type == Types.TIMESTAMP) {
            return getTimestampValue(rs, row, storeGmtDateTime);
        }

        return super.readValue(rs, row, type);
    }

    public static boolean isPostgreSqlDriver(String drvName) {
        // An empty name gives false; otherwise the name must equal postgresql or the fixed driver
        // class name loaded by createDriver, compared with equalsIgnoreCaseDefault.
        return (StringUtil.isEmpty(drvName) ? false
                : (StringUtil.equalsIgnoreCaseDefault(drvName, "postgresql") ? true
                        : StringUtil.equalsIgnoreCaseDefault(drvName, "cdata.jdbc.postgresql.PostgreSQLDriver")));
    }

    @Override
    protected int mapDataType(int dataTypeIndex) {
        // BIT is reported as BOOLEAN and REAL is widened to DOUBLE; every other code goes to the
        // superclass mapping. describeColumns applies this to each result column.
        if (dataTypeIndex == Types.BIT) {
            return Types.BOOLEAN;
        }

        if (dataTypeIndex == Types.REAL) {
            return Types.DOUBLE;
        }

        return super.mapDataType(dataTypeIndex);
    }
    
    @Override
    protected Vector createDataTypes() {
        // Lists the native types offered for column creation, in this order. createFormat is the
        // DDL text, with placeholders for the values named in createParams, so varchar({0}) takes
        // a length and decimal({0}, {1}) a precision and a scale.
        Vector v=new Vector();
        NativeDataType m=new NativeDataType();
        m.typeName="varchar";
        m.typeCode=java.sql.Types.VARCHAR;
        m.columnSize=10485760;
        m.createFormat="varchar({0})";
        m.createParams="length";
        m.jdbcTypeName="VARCHAR";
        m.useSsl=false;
        m.autoCommit=true;
        m.maxScale=null;
        m.minScale=null;
        v.add(m);

        m=new NativeDataType();
        m.typeName="text";
        m.typeCode=java.sql.Types.VARCHAR;
        m.columnSize=Integer.MAX_VALUE;
        m.createFormat="text";
        m.createParams=null;
        m.jdbcTypeName="VARCHAR";
        m.useSsl=true;
        m.autoCommit=true;
        m.maxScale=null;
        m.minScale=null;
        v.add(m);

        m=new NativeDataType();
        m.typeName="char";
        m.typeCode=java.sql.Types.CHAR;
        m.columnSize=10485760;
        m.createFormat="char({0})";
        m.createParams="length";
        m.jdbcTypeName="CHAR";
        m.useSsl=false;
        m.autoCommit=true;
        m.maxScale=null;
        m.minScale=null;
        v.add(m);

        // A second text entry serves CHAR while reporting VARCHAR through reportedTypeCode; a type
        // name appears once per JDBC type it covers, as bytea does below for BINARY and VARBINARY.
        m=new NativeDataType();
        m.typeName="text";
        m.reportedTypeCode=java.sql.Types.VARCHAR;
        m.typeCode=java.sql.Types.CHAR;
        m.columnSize=Integer.MAX_VALUE;
        m.createFormat="text";
        m.createParams=null;
        m.jdbcTypeName="CHAR";
        m.useSsl=true;
        m.autoCommit=true;
        m.maxScale=null;
        m.minScale=null;
        v.add(m);

        m=new NativeDataType();
        // XML and JSON use the codes 65537 and 65538, the same values withDefault returns for
        // those type names.
        m.typeName="XML";
        m.reportedTypeCode=65537;
        m.typeCode=65537;
        m.columnSize=Integer.MAX_VALUE;
        m.createFormat="XML";
        m.createParams=null;
        m.jdbcTypeName="XML";
        m.useSsl=true;
        m.autoCommit=true;
        m.maxScale=null;
        m.minScale=null;
        v.add(m);

        m=new NativeDataType();
        m.typeName="JSON";
        m.reportedTypeCode=65538;
        m.typeCode=65538;
        m.columnSize=Integer.MAX_VALUE;
        m.createFormat="JSON";
        m.createParams=null;
        m.jdbcTypeName="JSON";
        m.useSsl=true;
        m.autoCommit=true;
        m.maxScale=null;
        m.minScale=null;
        v.add(m);

        m=new NativeDataType();
        m.typeName="boolean";
        m.typeCode=java.sql.Types.BOOLEAN;
        m.columnSize=5;
        m.createFormat="boolean";
        m.createParams=null;
        m.jdbcTypeName="BIT";
        m.useSsl=true;
        m.autoCommit=true;
        m.maxScale=null;
        m.minScale=null;
        v.add(m);

        m=new NativeDataType();
        m.typeName="bytea";
        m.typeCode=java.sql.Types.BINARY;
        m.columnSize=Integer.MAX_VALUE;
        m.createFormat="bytea";
        m.createParams=null;
        m.jdbcTypeName="BINARY";
        m.useSsl=true;
        m.autoCommit=true;
        m.maxScale=null;
        m.minScale=null;
        v.add(m);

        m=new NativeDataType();
        m.typeName="bytea";
        m.typeCode=Types.VARBINARY;
        m.columnSize=Integer.MAX_VALUE;
        m.createFormat="bytea";
        m.createParams=null;
        m.jdbcTypeName="VARBINARY";
        m.useSsl=true;
        m.autoCommit=true;
        m.maxScale=null;
        m.minScale=null;
        v.add(m);

        m=new NativeDataType();
        m.typeName="bigint";
        m.typeCode=java.sql.Types.BIGINT;
        m.columnSize=19;
        m.createFormat="bigint";
        m.createParams=null;
        m.jdbcTypeName="BIGINT";
        m.useSsl=true;
        m.autoCommit=true;
        m.maxScale=null;
        m.minScale=null;
        v.add(m);

        m=new NativeDataType();
        m.typeName="integer";
        m.typeCode=java.sql.Types.INTEGER;
        m.columnSize=10;
        m.createFormat="integer";
        m.createParams=null;
        m.jdbcTypeName="INTEGER";
        m.useSsl=true;
        m.autoCommit=true;
        m.maxScale=null;
        m.minScale=null;
        v.add(m);

        m=new NativeDataType();
        m.typeName="smallint";
        m.typeCode=java.sql.Types.SMALLINT;
        m.columnSize=5;
        m.createFormat="smallint";
        m.createParams=null;
        m.jdbcTypeName="SMALLINT";
        m.useSsl=true;
        m.autoCommit=true;
        m.maxScale=null;
        m.minScale=null;
        v.add(m);

        m=new NativeDataType();
        m.typeName="float";
        m.typeCode=java.sql.Types.FLOAT;
        m.columnSize=24;
        m.createFormat="float({0})";
        m.createParams="precision";
        m.jdbcTypeName="FLOAT";
        m.useSsl=true;
        m.autoCommit=true;
        m.maxScale=null;
        m.minScale=null;
        v.add(m);

        m=new NativeDataType();
        m.typeName="float8";
        m.typeCode=java.sql.Types.DOUBLE;
        m.columnSize=53;
        m.createFormat="float8";
        m.createParams=null;
        m.jdbcTypeName="DOUBLE";
        m.useSsl=true;
        m.autoCommit=true;
        m.maxScale=null;
        m.minScale=null;
        v.add(m);

        m=new NativeDataType();
        // Only decimal carries scale limits and a default precision and scale; the other entries
        // leave scale bounds null.
        m.typeName="decimal";
        m.typeCode=java.sql.Types.DECIMAL;
        m.columnSize=1000;
        m.createFormat="decimal({0}, {1})";
        m.createParams="precision, scale";
        m.jdbcTypeName="DECIMAL";
        m.useSsl=true;
        m.autoCommit=false;
        m.minScale="0";
        m.maxScale="1000";
        m.defaultScale="1";
        m.defaultPrecision="1000";
        v.add(m);

        m=new NativeDataType();
        m.typeName="date";
        m.typeCode=java.sql.Types.DATE;
        m.columnSize=3;
        m.createFormat="date";
        m.createParams=null;
        m.jdbcTypeName="DATE";
        m.useSsl=true;
        m.autoCommit=true;
        m.maxScale=null;
        m.minScale=null;
        v.add(m);

        m=new NativeDataType();
        m.typeName="time";
        m.typeCode=java.sql.Types.TIME;
        m.columnSize=5;
        m.createFormat="time";
        m.createParams=null;
        m.jdbcTypeName="TIME";
        m.useSsl=true;
        m.autoCommit=true;
        m.maxScale=null;
        m.minScale=null;
        v.add(m);

        m=new NativeDataType();
        m.typeName="timestamp";
        m.typeCode=java.sql.Types.TIMESTAMP;
        m.columnSize=8;
        m.createFormat="timestamp";
        m.createParams=null;
        m.jdbcTypeName="TIMESTAMP";
        m.useSsl=true;
        m.autoCommit=true;
        m.maxScale=null;
        m.minScale=null;
        v.add(m);

        m=new NativeDataType();
        // uuid uses code 66647, the code describeColumns forces for UUID and uniqueidentifier
        // columns.
        m.typeName="uuid";
        m.typeCode=66647;
        m.columnSize=32;
        m.createFormat="uuid";
        m.createParams=null;
        m.jdbcTypeName="UUID";
        m.useSsl=false;
        m.autoCommit=false;
        m.maxScale=null;
        m.minScale=null;
        v.add(m);

        m=new NativeDataType();
        // timestamp with time zone keeps its own typeCode but reports plain TIMESTAMP through
        // reportedTypeCode.
        m.typeName="timestamp with time zone";
        m.typeCode=132184;
        m.reportedTypeCode=java.sql.Types.TIMESTAMP;
        m.columnSize=8;
        m.createFormat="timestamp with time zone";
        m.createParams=null;
        m.jdbcTypeName="TIMESTAMP_TZ";
        m.useSsl=true;
        m.autoCommit=true;
        m.maxScale=null;
        m.minScale=null;
        v.add(m);

        return v;
    }
    
    
    @Override
    protected void setParam(PreparedStatement statement, int nIndex, String name, int nType,
            Object paramValue, int nLength) throws Exception {
        super.setParam(statement, nIndex, name, nType, paramValue, nLength);
    }
    
    
    @Override
    protected Hashtable parseOptions(String connStr) throws Exception {
        // A string that ConnectionStringParser.parseConnectionString rejects with any exception is
        // treated as a JDBC URL: one of jdbcUrlPrefixes is stripped, the rest is matched against
        // the Server:Port/database template, and that result is parsed instead.
        try {
            return ConnectionStringParser.parseConnectionString(connStr);
         } catch (Exception e) {
             String urlParts = StringUtil.parseUrlParts(stripPrefix(connStr,jdbcUrlPrefixes), "${Server}:${Port}/${database}");
             return ConnectionStringParser.parse(urlParts);
        }
    }
    
    
    @Override
    protected String buildCallSql(String fullName, SqlParameterList parameters) {
        // Wraps the call in JDBC escape braces. Text that already starts with ? or call, ignoring
        // case and surrounding blanks, is used as given, so call p(?) gives {call p(?)}.
        String cmdSql;

        boolean isExpectExpression = false;
        String cmdText = StringUtil.toLowerCaseInvariant(fullName.trim());
        
        if(cmdText.startsWith("?") || cmdText.startsWith("call")){
            isExpectExpression = true;
        }
                
        String argsText = "";
        String leadingText = "";
        
        if (!isExpectExpression) {
            if (parameters != null) {
                for (int i = 0; i < parameters.size(); i++) {
                    SqlParameter param = parameters.get(i);
                    // A parameter with scale 3 adds the ? = prefix and takes no slot in the
                    // argument list; each other parameter adds one ? placeholder. Example:
                    // fullName s.p with scales 3, 1, 1 gives {? = CALL s.p(?,?)}.
                    if (param.getScale() == 3) {
                      leadingText  = "? = ";
                    } else {
                        argsText += "?,";
                    }
                }

                // The trailing comma is cut and parentheses added only when a placeholder was
                // added, so a procedure with no arguments renders as {CALL s.p}.
                if (!StringUtil.isEmpty(argsText)) {
                    argsText = argsText.substring(0, argsText.length() - 1);
                    argsText = "(" + argsText + ")";
                }
            }
        }
         
        if (isExpectExpression){
            cmdSql =  fullName;
        }else{
            cmdSql =  leadingText + "CALL " + fullName + argsText;
        }
               
        return "{" + cmdSql + "}";
    }
    
    
    @Override
    protected List<ResultColumnInfo> describeColumns(ResultSet rs, ResultNode statement)
        throws Exception {
        // Builds one ResultColumnInfo per result column; JDBC positions are 1-based, and the
        // stored index is the position minus 1.
        ResultSetMetaData rsmd = rs.getMetaData();

        int count = rs.getMetaData().getColumnCount();
        List<ResultColumnInfo> result = new ArrayList<ResultColumnInfo>();

        for (int index = 0; index < count; index++) {
            int paramPostion = index + 1;

            String strCatalog = null;
            // Any Throwable from getCatalogName is ignored and the catalog stays null.
            try {
                strCatalog = rsmd.getCatalogName(paramPostion);
            } catch (Throwable ee) {
            }

            String strSchema = rsmd.getSchemaName(paramPostion);

            String strTable = null;

            String strAlias = null;
            // Table and alias come from the statement tree only when it has exactly one entry per
            // result column, so getTableAt can map index to table; otherwise the driver's table
            // name is used for both, with an empty string for null.
            if(statement!=null && statement.createEntries()!=null &&  statement.createEntries().size()==count){
                TableSource elm = getTableAt(statement, index);
                if(elm!=null){
                    strTable=elm.getName();
                    strAlias=elm.getAlias();
                }
            }

            if(strTable==null){
                strTable = rsmd.getTableName(paramPostion) == null ? ""
                            : rsmd.getTableName(paramPostion);
                strAlias=strTable;
            }

            String strColumn = rsmd.getColumnLabel(paramPostion);

            int nSize = rsmd.getColumnDisplaySize(paramPostion);
                    
            int nType = mapDataType(rsmd.getColumnType(paramPostion));
            String strTypeName = rsmd.getColumnTypeName(paramPostion);

            // Type names uniqueidentifier and UUID, ignoring case, are forced to type name UUID
            // and code 66647, overriding the mapDataType result.
            if (StringUtil.equalsIgnoreCase("uniqueidentifier",
                    rsmd.getColumnTypeName(paramPostion))
                    || StringUtil.equalsIgnoreCase("UUID",
                            rsmd.getColumnTypeName(paramPostion))) {
                strTypeName = "UUID";
                nType = 66647;
            }

            int nPrecision = rsmd.getPrecision(paramPostion);
            int nScale = rsmd.getScale(paramPostion);
            boolean bPrimaryKey = false;
            boolean ro = rsmd.isReadOnly(paramPostion);
            boolean bCaseSensitive = false;

            // Tags are key/value pairs: the type name under SystemDataType and the withDefault
            // code, as text, under RealDbExtendDataType. withDefault gets the driver's own type
            // name, not the forced UUID name.
            List<String> tagList=new ArrayList();
            tagList.add("SystemDataType");
            tagList.add(strTypeName);
            tagList.add("RealDbExtendDataType");
            tagList.add(withDefault(rsmd.getColumnTypeName(paramPostion), nType)+"");

            boolean autoIncrument = rsmd.isAutoIncrement(paramPostion);

            // Nullable is true unless the driver reports columnNoNulls, so columnNullableUnknown
            // counts as nullable; primary key and case sensitivity are always false here.
            result.add(new ResultColumnInfo(paramPostion-1,strCatalog, strSchema, strTable, strAlias, strColumn,
                    strColumn, nType, 0, nSize, nPrecision, nScale,
                    bPrimaryKey, false, false, rsmd
                                    .isNullable(paramPostion) != ResultSetMetaData.columnNoNulls,
                            ro, bCaseSensitive, autoIncrument, null, null,tagList));
        }

        return result;
    }
    
    
    @Override
    protected int withDefault(String strTypeName, int nType) {
        // XML maps to 65537 and both JSON and JSONB to 65538, matching the XML and JSON entries in
        // createDataTypes; other names use the superclass rule.
        if (StringUtil.equalsIgnoreCase("XML", strTypeName)) {
            return 65537;
        }
        
        if (StringUtil.equalsIgnoreCase("JSON", strTypeName)) {
            return 65538;
        }

        if (StringUtil.equalsIgnoreCase("JSONB", strTypeName)) {
            return 65538;
        }
        
        return super.withDefault(strTypeName, nType);
    }
    
    
    
    @Override
    protected SqlParameterList resolveParams(String fullName, SqlParameterList params)
    throws Exception {
        // The name is parsed into a TableSource whose schema, table and name parts are passed as
        // catalog, schema and procedure name to getProcedureParameters.
        TableSource routine = RoutineParser.parseName(new SqlTokenReader(fullName));
        
        ProcedureColumn[] infos = getProcedureParameters(routine.getSchema(), routine.getTable(), routine.getName());
        

        // When the first entry's realm differs from its nonce, ignoring case, rows are grouped by
        // realm; with more than one group, the first group found whose size equals the caller's
        // parameter count is used, and no such group throws.
        if(infos.length>0 && !StringUtil.equalsIgnoreCase(infos[0].getRealm(),infos[0].getNonce())){
            Hashtable schemas=new Hashtable();
            for(int i=0;i<infos.length;i++){
                ProcedureColumn p=infos[i];
                List list=null;
                if(schemas.containsKey(p.getRealm())){
                    list=(List)schemas.get(p.getRealm());
                }else{
                    list=new ArrayList();
                    schemas.put(p.getRealm(), list);
                }

                list.add(p);
            }

            boolean sameParams=false;
            if(schemas.size()>1){
                Enumeration en=schemas.keys();
                while(en.hasMoreElements()){
                    String key=(String)en.nextElement();
                    List list=(List)schemas.get(key);
                    if(list.size()==params.size()){
                        sameParams=true;
                        infos=(ProcedureColumn[])list.toArray(new ProcedureColumn[0]);
                        break;
                    }
                }

                if(!sameParams){
                    throw new CodedException2("RealDbDataAccess", "All columns can not be found in source.");
                }
            }
        }

        // Positional matching is used only when no caller parameter has a non-empty name, or
        // params is null; a single named parameter switches every lookup to matching by nonce.
        boolean hasNoName = true;

        if(params!=null){
            Iterator it=params.iterator();
            while(it.hasNext()){
                SqlParameter p=(SqlParameter)it.next();
                if(!StringUtil.isEmpty(p.getName())){
                    hasNoName=false;
                    break;
                }
            }
        }

        boolean hasReturn=false;

        if(infos.length>0){
            // Column type 5 (return) on the first entry marks a return value; positional matching then
            // shifts indices down by one so the return slot does not consume a caller parameter.
            if(infos[0].getTimeout()==DatabaseMetaData.procedureColumnReturn){
                hasReturn=true;
            }
        }
        
        // Builds the result in metadata order, one parameter per entry except the skipped return
        // entries.
        SqlParameterList result = new SqlParameterList();
        for (int i = 0; i < infos.length; i++) {
            ProcedureColumn info = infos[i];

            Object value = null;

            boolean isOut = false;
            // For IN and IN/OUT entries the caller's value is looked up; every other kind of entry
            // is added with a null value.
            if ((info.getTimeout() == DatabaseMetaData.procedureColumnInOut)
                    || (info.getTimeout() == DatabaseMetaData.procedureColumnIn)) {
                isOut = true;
            } else if (info.getTimeout() == DatabaseMetaData.procedureColumnReturn) {
                // Return-value entries are skipped unless their port is 1.
                if (info.getPort() != 1) {
                    continue;
                }
            }

            SqlParameter param = null;

            if (isOut) {
                if (hasNoName) {
                    // Example: metadata [return, a, b] with unnamed caller values [x, y] maps a
                    // (i=1) to x and b (i=2) to y; an index outside the caller list leaves the
                    // value null.
                    int index=i;
                    if(hasReturn){
                        index=i-1;
                    }
                    int count=params==null?0:params.size();
                    if(index>=0 && index<count){
                        param=params.get(index);
                    }
                } else {
                    // Named lookup uses the entry's nonce as the parameter name.
                    param=ConnectionStringParser.findParameter(params, info.getNonce());
                }

                value = param==null?null:param.getValue();
            }

            // Each result parameter takes its name from the nonce, its scale from mapOperationType
            // of the column kind, and its SQL type from getRetries.
            param = new SqlParameter(info.getNonce(), value);
            param.setScale(mapOperationType(info.getTimeout()));
            param.setSqlType(info.getRetries());
            result.add(param);
        }

        return result;
    }
    
    /**
     * Query rewriter supplied by createQueryProcessor; it replaces INDEXOF with STRPOS minus 1 and
     * shortens table names to the length limit before handing each node to
     * SchemaQualifyingRewriter.
     */
    class PostgreSqlExpressionRewriter extends SchemaQualifyingRewriter {

        public PostgreSqlExpressionRewriter(AbstractDbDataAccess da,
                boolean removeRadix, boolean appendRefTables) {
            super(da, removeRadix, appendRefTables);
        }

        @Override
        protected AbstractNode rewriteOperand(AbstractNode operand)
                throws Exception {
            if ((operand instanceof FunctionCallExpr)
                    && StringUtil.equalsIgnoreCase(((FunctionCallExpr) operand).getFunctionName(),
                            "INDEXOF")) {
                // Example: INDEXOF(s, 'b') with s = 'abc' becomes STRPOS(s, 'b') - 1, which is 1;
                // a missing substring gives STRPOS 0, so the result is -1. Arguments and extra
                // options are reused unchanged.
                operand = new FunctionCallExpr("STRPOS",
                        ((FunctionCallExpr) operand).getArguments(),
                        ((FunctionCallExpr) operand).getExtraOptions());

                operand = new ArithmeticExpr(
                        ArithmeticOperator.MINUS, operand,
                        new NamedValueRef(ValueType.NUMBER, "1"));

                return operand;
            } else {
                return super.rewriteOperand(operand);
            }
        }

        @Override
        protected NamedTypeBase rewriteExpression(NamedTypeBase expr)
                throws Exception {

            if (expr instanceof FunctionCallExpr){
                FunctionCallExpr aggregation = (FunctionCallExpr) expr;

                // INDEXOF is zero-based, STRPOS is one-based
                if (StringUtil.equalsIgnoreCase(aggregation.getFunctionName(), "INDEXOF")){
                    FunctionCallExpr strpos = new FunctionCallExpr("STRPOS",
                            aggregation.getArguments(),
                            aggregation.getExtraOptions());

                    // In expression position the subtraction is wrapped in WrappedColumn and
                    // returned directly, without passing through super.rewriteExpression.
                    return new WrappedColumn(new ArithmeticExpr(
                            ArithmeticOperator.MINUS, strpos,
                            new NamedValueRef(ValueType.NUMBER, "1")));
                }
            } else if (expr instanceof NamedColumn) { 
                if(expr.getSourceNode()!=null){
                    // The column is rebuilt only when truncateTable returned a different object;
                    // the new node keeps local name and parent type and, for required columns, the
                    // namespace too.
                    TableSource replacedTable = AbstractDbDataAccess.truncateTable(expr.getSourceNode(),qualifier.maxNameLength);

                    if(replacedTable!=expr.getSourceNode()){
                        if(expr instanceof NotNullCriteria){
                            expr=new NotNullCriteria(replacedTable);
                        }else if(expr.isRequired()){
                            expr=new NamedColumn(replacedTable,expr.getLocalName(),expr.getNamespace(),expr.getParentType());
                        }else{
                            expr=new NamedColumn(replacedTable,expr.getLocalName(),expr.getParentType());
                        }
                    }
                }
            }
            
            return super.rewriteExpression(expr);
        }
        
        @Override
        protected TableSource rewriteSelect(TableSource table)
                throws Exception {
            // The table source is shortened to the same limit before the superclass rewrite; both
            // branches end in super.rewriteSelect and differ only in which node is passed.
            TableSource newNode = AbstractDbDataAccess.truncateTable(table, qualifier.maxNameLength);
            if (newNode != table) {
                    return super.rewriteSelect(newNode);
            } else {
                    return super.rewriteSelect(table);
            }
        }
    }
    
    private String buildUpsertSql(TableSource tableA, TableSource tableB, ColumnDescriptor[] columns, ColumnDescriptor[] keyColumns, CacheWriteOptions options) throws Exception{
        // Collects every column name and the positions of key columns, taken from keyColumns when
        // given (matched under options.strictMode) or from DbUtils.isKeyColumn otherwise, then
        // builds the ON CONFLICT statement from them.
        List<String> columnText=new ArrayList();
        List<Integer> indices=new ArrayList();
        int columnCount = columns.length;

        for (int i = 0; i < columnCount; i++) {

            ColumnDescriptor obj = columns[i];

            String columnName = obj.getColumnName();
            columnText.add(columnName);

            boolean isKeyColumn=false;
            if(keyColumns!=null){
                isKeyColumn=DbUtils.indexOfColumn(keyColumns,obj.getColumnName(), options.strictMode)!=-1;
            }else{
                isKeyColumn=DbUtils.isKeyColumn(obj, options);
            }

            if(isKeyColumn){
                indices.add(i);
            }
        }

        int[] primaryIndices=new int[indices.size()];
        for(int i=0;i<primaryIndices.length;i++){
            primaryIndices[i]=indices.get(i);
        }

        // The conflict target lists the key columns, so PostgreSQL accepts the statement only when
        // a unique constraint or index exists on exactly those columns.
        String mergeSql=buildOnConflictSql(getFullTableName(tableB),getFullTableName(tableA), columnText, primaryIndices);

        return mergeSql;
    }

    private String buildUpdateInsertSql(TableSource tableA, TableSource tableB, ColumnDescriptor[] columns, ColumnDescriptor[] keyColumns,CacheWriteOptions options) throws Exception{
        // Produces the UPDATE, ending in a semicolon, followed directly by the INSERT, so both run
        // as one statement text; the update refreshes rows whose keys match and the insert then
        // adds only rows whose keys are still absent.
        String updateSql=buildUpdateSql(columns,keyColumns,tableA,tableB,options);
        String insertSql=buildInsertSql(columns,keyColumns,tableA,tableB,options);

        String mergeSql=updateSql+insertSql;

        return mergeSql;
    }

    private String buildUpdateSql(ColumnDescriptor[] columns, ColumnDescriptor[] allKeys, TableSource tableA, TableSource tableB, CacheWriteOptions options) throws Exception {
        StringBuilder updateSql=new StringBuilder();
        StringBuilder onCondition=new StringBuilder();

        // Example: columns id and name with key id give UPDATE tb AS A SET id=B.id,name=B.name
        // FROM ta AS B WHERE A.id=B.id; with each name quoted, where tb and ta are the full names
        // of tableB and tableA. Key columns are assigned too, leaving matched values unchanged.
        updateSql.append("UPDATE ").append(getFullTableName(tableB)).append(" AS A");
        updateSql.append(" SET ");

        int columnCount = columns.length;
        for (int i = 0; i < columnCount; i++) {

            ColumnDescriptor obj = columns[i];
            String columnName=obj.getColumnName();

            if(i!=0){
                updateSql.append(",");
            }

            updateSql.append(quoteIdentifier(columnName)).append("=").append("B.").append(quoteIdentifier(columnName));

            boolean isKeyColumn=false;
            if(allKeys!=null){
                isKeyColumn=DbUtils.indexOfColumn(allKeys,obj.getColumnName(), options.strictMode)!=-1;
            }else{
                isKeyColumn=DbUtils.isKeyColumn(obj, options);
            }

            if(isKeyColumn){
                if(onCondition.length()>0){
                    onCondition.append(" AND ");
                }
                onCondition.append("A.").append(quoteIdentifier(columnName)).append("=");
                onCondition.append("B.").append(quoteIdentifier(columnName));
            }
        }

        updateSql.append(" FROM ").append(getFullTableName(tableA)).append(" AS B");

        // The WHERE text is built only from key columns joined with AND, so at least one key
        // column is needed for a valid statement.
        updateSql.append(" WHERE ").append(onCondition.toString()).append(";");

        return updateSql.toString();
    }

    private String buildInsertSql(ColumnDescriptor[] columns,ColumnDescriptor[] allKeys,TableSource source,TableSource target,CacheWriteOptions options) throws Exception {
        StringBuilder finalSql=new StringBuilder();
        StringBuilder valueSql=new StringBuilder();
        StringBuilder onCondition=new StringBuilder();
        StringBuilder whereCondition=new StringBuilder();
        StringBuilder corrSql=new StringBuilder();

        // Example: columns id and name with key id give INSERT INTO tgt (id,name) SELECT
        // T.id,T.name FROM (SELECT S.id,S.name FROM src AS S LEFT JOIN tgt AS D ON S.id = D.id
        // WHERE D.id IS NULL ) AS T, with names quoted; src and tgt are the full names of source
        // and target.
        finalSql.append("INSERT INTO ").append(getFullTableName(target));
        finalSql.append(" (");

        corrSql.append("SELECT ");
        valueSql.append("SELECT ");

        int columnCount = columns.length;
        for (int i = 0; i < columnCount; i++) {

            ColumnDescriptor obj = columns[i];
            String columnName=obj.getColumnName();

            if(i!=0){
                finalSql.append(",");
                corrSql.append(",");
                valueSql.append(",");
            }

            finalSql.append(quoteIdentifier(columnName));
            corrSql.append("T." + quoteIdentifier(columnName));
            valueSql.append("S." + quoteIdentifier(columnName));

            boolean isKeyColumn=false;
            if(allKeys!=null){
                isKeyColumn=DbUtils.indexOfColumn(allKeys,obj.getColumnName(), options.strictMode)!=-1;
            }else{
                isKeyColumn=DbUtils.isKeyColumn(obj, options);
            }

            if(isKeyColumn){
                // Only the first key column is tested for NULL: a source row with no match gets
                // NULL in every D column, so one key is enough to detect it, while the ON clause
                // joins on all keys.
                if(whereCondition.length()==0){
                    whereCondition.append(" WHERE ").append("D.").append(quoteIdentifier(columnName)).append(" IS NULL ");
                }
                if(onCondition.length()==0){
                    onCondition.append(" ON ");
                    onCondition.append("S.").append(quoteIdentifier(columnName)).append(" = ").append("D.").append(quoteIdentifier(columnName));
                }else{
                    onCondition.append(" AND ").append("S.").append(quoteIdentifier(columnName)).append(" = ").append("D.").append(quoteIdentifier(columnName));
                }
            }
        }

        // rows of the source whose keys are not yet present in the target
        valueSql.append(" FROM ").append(getFullTableName(source)).append(" AS S");
        valueSql.append(" LEFT JOIN ").append(getFullTableName(target)).append(" AS D");
        valueSql.append(onCondition.toString());
        valueSql.append(whereCondition.toString());

        // The anti-join result is wrapped as subquery T so the outer SELECT lists plain T columns
        // in the same order as the insert column list.
        corrSql.append(" FROM (").append(valueSql.toString()).append(") AS T");

        finalSql.append(") ").append(corrSql.toString());

        return finalSql.toString();
    }


    /**
     * Builds INSERT INTO tableA(cols) SELECT cols FROM tableB ON CONFLICT (keys) DO UPDATE SET
     * col=excluded.col for every column; excluded is PostgreSQL's name for the row proposed for
     * insertion. Example: columns [id, name] with primaryIndices [0] give INSERT INTO a(id,name)
     * SELECT id,name FROM b ON CONFLICT (id) DO UPDATE SET id=excluded.id,name=excluded.name, with
     * names quoted.
     */
    private String buildOnConflictSql(String tableA,String tableB, List<String> columnText,int[] primaryIndices)throws Exception{
        StringBuilder preSql=new StringBuilder();
        StringBuilder sets=new StringBuilder();
        StringBuilder sql=new StringBuilder();
        // primaryIndices index into columnText, so the conflict list follows column order rather
        // than key order.
        for(int i=0;i<primaryIndices.length;i++){
            if(preSql.length()>0){
                preSql.append(",");
            }
            preSql.append(quoteIdentifier(columnText.get(primaryIndices[i])));
        }

        for(int i=0;i<columnText.size() ;i++){
            String columnName=columnText.get(i);
            // One length check on sets drives the comma for both builders, since the two always
            // grow together.
            if(sets.length()>0){
                sets.append(",");
                sql.append(",");
            }

            sets.append(quoteIdentifier(columnName)).append("=").append("excluded.").append(quoteIdentifier(columnName));
            sql.append(quoteIdentifier(columnName));
        }

        String sourceSql="INSERT INTO "+tableA+"("+sql+") SELECT "+sql+" FROM "+tableB;

        String finalSql=sourceSql+" ON CONFLICT ("+preSql+") DO UPDATE SET "+sets.toString();

        return finalSql;

    }
}
