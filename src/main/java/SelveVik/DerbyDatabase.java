/*
 * Connects a generic database access layer to embedded Apache Derby databases: it builds and
 * parses jdbc:derby: URLs, loads the embedded driver, and reports all metadata under the single
 * catalog name CData. Metadata lookups upper-case schema and table names when identifierCaseRules
 * asks for it, and each column metadata row becomes a ColumnDescriptor with Derby type mapping
 * (REAL to FLOAT, BOOLEAN to INTEGER). SQL text goes through DerbyRewriter, which turns row bounds
 * into bindings and INDEXOF into LOCATE minus one; table renames skip the rewriter and are written
 * as RENAME TABLE. The type table from createDataTypes, checkSizeChange in DerbyColumnMatcher and
 * plan shape how tables are created and altered. createTempTable and mergeTable copy a table's
 * layout and merge rows on key columns.
 */
package SelveVik;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.sql.Types;

public class DerbyDatabase extends AbstractDbDataAccess {
    public DerbyDatabase(ConnectionView connectionInfo) {
        super(connectionInfo);
    }

    /**
     * Rebuilds the capabilities from the base settings on every call and stores them in the shared
     * capabilities field before returning it; file is the key property, the same key parseOptions
     * fills with the database name.
     */
    public DataAccessCapabilities getSettings() {
        this.capabilities = super.getSettings();
        this.capabilities.keyProperties = new String[]{"file"};
        this.capabilities.supportsFileUrl = true;
        this.capabilities.caseSensitive = true;
        this.capabilities.useDefaults = false;
        return this.capabilities;
    }

    protected SchemaQualifyingRewriter createQueryProcessor() {
        return new DerbyRewriter(this, false, true);
    }

    /**
     * Column comparisons made by TableSchemaSync go through DerbyColumnMatcher, whose
     * checkSizeChange decides when a column has outgrown another.
     */
    protected PlanFactory createTransferService() {
        return new DerbyColumnMatcher(this, this.getLogger());
    }

    /**
     * Prefix removed by parseOptions before the database name is split from the option text.
     */
    private static final String[] PREFIXES = {"jdbc:derby:"};

    /**
     * True only for a non-empty value that equalsIgnoreCaseDefault matches against derby or the
     * embedded driver class name; PREFIXES plays no part here.
     */
    public static boolean acceptsUrl(String connectionOrDriver) {
        return !StringUtil.isEmpty(connectionOrDriver)
                && (StringUtil.equalsIgnoreCaseDefault(connectionOrDriver, "derby")
                || StringUtil.equalsIgnoreCaseDefault(connectionOrDriver, "org.apache.derby.jdbc.EmbeddedDriver"));
    }

    /**
     * Every column row gets the catalog CData whatever the result set holds, matching the single
     * catalog that getCatalogs reports.
     */
    protected String readCatalog(ResultSetReader resultSet) throws Exception {
        return "CData";
    }

    protected String readTableCatalog(ResultSetReader resultSet) throws Exception {
        return "CData";
    }

    /**
     * Reports exactly one catalog, CData, after ensureConnected, without asking the database for
     * its catalogs.
     */
    public CatalogEntry[] getCatalogs() throws Exception {
        this.ensureConnected();
        this.logMessage("Invoking getCatalogs()", 5);
        this.logMessage("Single Catalog:" + "CData", 5);
        return new CatalogEntry[]{new CatalogEntry("CData", null)};
    }

    public NameList[] getSchemas(String catalog) throws Exception {
        this.ensureConnected();
        this.logMessage(StringUtil.formatMessage("Invoking getSchemas({0})", new String[]{catalog}), 5);
        // A null schema pattern asks JDBC for every schema of the given catalog.
        ResultSet resultSet = this.connection.getMetaData().getSchemas(catalog, (String) null);
        return this.readSchemaInfo(new ResultSetReader(resultSet), catalog);
    }

    public ColumnDescriptor[] getColumns(String catalog, String schema, String table, String column) throws Exception {
        // When identifierCaseRules asks for upper-case identifiers, table and schema are
        // upper-cased before the lookup, so orders in app becomes ORDERS in APP. The column
        // argument is replaced by null, so no column filter reaches the base lookup.
        table = this.identifierCaseRules.upperCaseIdentifiers() ? StringUtil.toUpperCase(table) : table;
        return super.getColumns(catalog, this.identifierCaseRules.upperCaseIdentifiers() ? StringUtil.toUpperCase(schema) : schema, table, (String) null);
    }

    // listTables selects tables, otherwise views
    protected Table[] getTables(String catalog, String schema, String table, boolean listTables) throws Exception {
        // Upper-cases both names under the same rule as getColumns, then asks JDBC metadata for
        // TABLE types only or VIEW types only, never both in one call.
        table = this.identifierCaseRules.upperCaseIdentifiers() ? StringUtil.toUpperCase(table) : table;
        schema = this.identifierCaseRules.upperCaseIdentifiers() ? StringUtil.toUpperCase(schema) : schema;
        ResultSet resultSet = this.connection.getMetaData().getTables(catalog, schema, table, new String[]{listTables ? "TABLE" : "VIEW"});
        return this.readTables(new ResultSetReader(resultSet), catalog, schema, listTables);
    }

    public ColumnInfo[] getIndexes(String catalog, String schema, String procedure) throws Exception {
        // Applies the same upper-casing rule to the schema and to the third name before the base
        // index lookup.
        procedure = this.identifierCaseRules.upperCaseIdentifiers() ? StringUtil.toUpperCase(procedure) : procedure;
        return super.getIndexes(catalog, this.identifierCaseRules.upperCaseIdentifiers() ? StringUtil.toUpperCase(schema) : schema, procedure);
    }

    class DerbyColumnMatcher extends TableSchemaSync {
        public DerbyColumnMatcher(AbstractDbDataAccess commandContext, ConnectionLogger tableInfo) {
            super(commandContext, tableInfo, 1);
        }

        /**
         * Returns 1 when the first column needs more room than the second allows, otherwise 0.
         * Columns with different type codes always give 0, and so do all types other than the five
         * handled below.
         */
        protected int checkSizeChange(ColumnDescriptor columnDesc1, ColumnDescriptor columnDesc2, int i, NativeDataType dataTypesInfo) {
            int dataType = columnDesc1.getDataType();
            if (dataType == columnDesc2.getDataType()) {
                switch(dataType) {
                    // Binary type codes -4, -3 and -2 compare by precision.
                    case Types.LONGVARBINARY:
                    case Types.VARBINARY:
                    case Types.BINARY:
                        // Precision is compared directly, without the divisor i: precision 200
                        // against 100 gives 1, and equal precision gives 0.
                        if (columnDesc1.getPrecision() > columnDesc2.getPrecision()) {
                            return 1;
                        }
                        break;
                    // Codes 1 and 12 compare the column size against the second column's size
                    // divided by i; -1 on the first column means unknown and never counts as
                    // growth. With i = 2, 10 against 16 gives 10 > 8, so 1.
                    case Types.CHAR:
                    case Types.VARCHAR:
                        if (columnDesc1.getColumnSize() != -1 && columnDesc1.getColumnSize() > columnDesc2.getColumnSize() / i) {
                            return 1;
                        }
                        break;
                }
            }

            return 0;
        }
    }

    public ProcedureColumn[] getProcedureParameters(String catalog, String schema, String table) throws Exception {
        // Upper-cases schema and routine name under the same identifierCaseRules check as the
        // other metadata lookups.
        return super.getProcedureParameters(catalog, this.identifierCaseRules.upperCaseIdentifiers() ? StringUtil.toUpperCase(schema) : schema, this.identifierCaseRules.upperCaseIdentifiers() ? StringUtil.toUpperCase(table) : table);
    }

    /**
     * Functions and their parameters always come back empty for Derby.
     */
    public RoutineMetadata[] getFunctions(String catalog, String schema, String table) throws Exception {
        return new RoutineMetadata[0];
    }

    public ProcedureColumn[] getFunctionParameters(String parentCatalog, String parentSchema, String parentTable) throws Exception {
        return new ProcedureColumn[0];
    }

    /**
     * Takes the path from the database property and falls back to datasource only when database is
     * absent. A database value that is present but empty is not replaced and leads to the
     * missing-value error. The path must pass StringUtil.fileExists, and the result is the path
     * behind jdbc:derby:, so /data/shop gives jdbc:derby:/data/shop.
     */
    protected String buildConnectionString(HashMap<String, String> connectionProperties) throws Exception {
        String database = connectionProperties.get("database");
        if (database == null) {
            database = connectionProperties.get("datasource");
        }

        if (database != null && database.length() > 0) {
            if (!StringUtil.fileExists(new File(database))) {
                throw new FunctionException("Derby", "The specified database could not be found: " + database + ".");
            } else {
                StringBuffer buffer = new StringBuffer();
                buffer.append("jdbc:derby:").append(database);
                return buffer.toString();
            }
        } else {
            throw new FunctionException("Derby", "You must provide a value for the database to connect to.");
        }
    }

    /**
     * Builds a descriptor from one row of JDBC column metadata. Catalog, schema and table fall
     * back to the requested names when the row lacks them, DATA_TYPE falls back to -99 and
     * COLUMN_SIZE to 2000. The type code passes through mapDataType, so a REAL column is stored as
     * FLOAT.
     */
    protected ColumnDescriptor readColumnInfo(ResultSetReader resultSet, List<String> keys, String catalog, String schema, String table) throws Exception {
        String catName = resultSet.getStringOrDefault("TABLE_CAT", catalog);
        String schName = resultSet.getStringOrDefault("TABLE_SCHEM", schema);
        String tabName = resultSet.getStringOrDefault("TABLE_NAME", table);
        String colName = resultSet.getString("COLUMN_NAME");
        String typeName = resultSet.getString("TYPE_NAME");
        int typeClass = this.mapDataType(resultSet.getIntOrDefault("DATA_TYPE", -99));
        String displaySize = this.formatBoolean(resultSet.getIntOrDefault("DATA_TYPE", -99), typeName);
        int size = resultSet.getIntOrDefault("COLUMN_SIZE", 2000);
        // Alternates names and values: SystemDataType with the reported type name, then
        // isSearchable with the text from formatBoolean.
        List extendedProperties = new ArrayList();
        extendedProperties.add("SystemDataType");
        extendedProperties.add(typeName);
        extendedProperties.add("isSearchable");
        extendedProperties.add(displaySize);
        // Nullability comes from the IS_NULLABLE text as read by parseBooleanStrict, with NULLABLE
        // equal to 1 as its fallback; a column counts as a key only when its exact name is in
        // keys.
        return new ColumnDescriptor(resultSet.getInt("ORDINAL_POSITION")
                , catName
                , schName
                , tabName
                , colName
                , typeClass
                , 0
                , size
                , ColumnConverter.getAdjustedLength(typeClass, size)
                , resultSet.getInt("DECIMAL_DIGITS")
                , resultSet.getBoolean("IS_GENERATEDCOLUMN")
                , true
                , false
                , StringUtil.parseBooleanStrict(resultSet.getString("IS_NULLABLE"), resultSet.getInt("NULLABLE") == 1)
                , resultSet.getBoolean("ISREADONLY")
                , keys.contains(colName)
                , StringUtil.parseBooleanStrict(resultSet.getString("IS_AUTOINCREMENT"), false)
                , resultSet.getString("REMARKS")
                , null
                , extendedProperties);
    }

    public String buildSqlText(ResultNode command) throws Exception {
        // Only an ALTER TABLE whose action is a rename skips the rewriter; the old name is the
        // full name from getFullTableName, and the new one is normalized and quoted.
        if (command != null && command instanceof AlterTableStatement) {
            AlterTableStatement alterTableStatement = (AlterTableStatement) command;
            if (alterTableStatement.getAction() instanceof RenameTableCommand) {
                RenameTableCommand renameTableCommand = (RenameTableCommand) alterTableStatement.getAction();
                // Derby takes the new name without a schema.
                return StringUtil.formatMessage("RENAME TABLE {0} TO {1}", new String[]{this.getFullTableName(alterTableStatement.getRoot()), this.quoteIdentifier(this.normalizeIdentifier(renameTableCommand.getTarget().getName()))});
            }
        }

        // Every other command is wrapped, run through queryProcessor when that field is set, and
        // turned into text by the driver.
        SqlStatement queryObject = new SqlStatement(command);
        if (this.queryProcessor != null) {
            this.queryProcessor.rewrite(queryObject);
        }

        return this.driver.renderSql(queryObject);
    }

    /**
     * Reads the identity value as the largest value in the column; the name is double-quoted
     * inside MAX and unquoted as the result label.
     */
    protected String buildIdentityValueSql(String column, String table, String schema, String catalog) throws Exception {
        return StringUtil.formatMessage("SELECT MAX(\"{0}\") AS {1} FROM {2}", new String[]{column, column, this.getFullTableName(TableSource.builderOf(table, schema, catalog).build())});
    }

    protected int mapDataType(int dataType) {
        // REAL becomes FLOAT so that metadata lines up with the REAL entry in createDataTypes,
        // which is registered under the FLOAT code; every other code goes to the base mapping.
        if (dataType == Types.REAL) {
            return Types.FLOAT;
        } else {
            return super.mapDataType(dataType);
        }
    }

    /**
     * BOOLEAN is handled as INTEGER, in line with convertValue sending booleans as 1 or 0; other
     * codes come back unchanged.
     */
    protected int normalizeInt(int typeCode) {
        switch(typeCode) {
            case Types.BOOLEAN:
                return Types.INTEGER;
            default:
                return typeCode;
        }
    }

    /**
     * Ignores both names and the connection properties and always loads the embedded Derby driver
     * class by name.
     */
    protected SqlValue createDriver(String name1, String name2, HashMap<String, String> connectionProperties) throws Exception {
        return SqlValue.createForName("org.apache.derby.jdbc.EmbeddedDriver");
    }

    /**
     * Works on a copy so the caller's options stay unchanged. When format flag 1 is set, schema-change
     * bits 32 and 16 are cleared (-33 and -17 are their complements) and a warning is logged for
     * each one that was on.
     */
    public UpdateCounts plan(ResultRowCursor resultSet, TableSource given, CacheWriteOptions entity) throws Exception {
        CacheWriteOptions requestOptions = entity.copy();
        if (requestOptions.hasFormatFlag(1)) {
            if (requestOptions.hasSchemaChangeFlag(32)) {
                requestOptions.schemaChangeFlags &= -33;
                this.logTo(2, LogCategory.SCHEMA.forConnection(this.getUserConnectionId()), "The column data type alteration is disabled.", new Object[0]);
            }

            if (requestOptions.hasSchemaChangeFlag(16)) {
                requestOptions.schemaChangeFlags &= -17;
                this.logTo(2, LogCategory.SCHEMA.forConnection(this.getUserConnectionId()), "The column size alteration is disabled.", new Object[0]);
            }
        }

        return super.plan(resultSet, given, requestOptions);
    }

    /**
     * Here i is the type code being converted to. A Boolean sent for BOOLEAN becomes the Integer 1
     * or 0, and any other object for BOOLEAN falls through to the base conversion.
     */
    public Object convertValue(Object object, int i, int targetType) throws Exception {
        if (i == Types.BOOLEAN && object instanceof Boolean) {
            return ((Boolean) object).booleanValue() ? 1 : 0;
        } else {
            // Code 66647 is the VARCHAR(36) entry in the type table and is sent as text; a null
            // object goes on to the base conversion.
            return i == 66647 && object != null ? object.toString() : super.convertValue(object, i, targetType);
        }
    }

    protected Object readValue(ResultSet set, int index, int dataType) throws Exception {
        // TIMESTAMP values are read through getTimestampValue with storeGmtDateTime; every other
        // type uses the base reader.
        if (dataType == Types.TIMESTAMP) {
            return getTimestampValue(set, index, this.storeGmtDateTime);
        } else {
            return super.readValue(set, index, dataType);
        }
    }

    public DatabaseInfo getDatabaseInfo() throws Exception {
        DatabaseInfo databaseInfo = super.getDatabaseInfo();
        // Identifier case is read from connection properties, with false for lower-case storage
        // and true for upper-case storage passed as the fallbacks to parseBooleanStrict.
        databaseInfo.setStoresLowerCaseIdentifiers(StringUtil.parseBooleanStrict(this.getConnectionProperty("storeslowercaseidentifiers"), false));
        databaseInfo.setStoresUpperCaseIdentifiers(StringUtil.parseBooleanStrict(this.getConnectionProperty("storesuppercaseidentifiers"), true));
        return databaseInfo;
    }

    public String getDbName() {
        return "Derby";
    }

    /**
     * Builds the 17 type entries used to create and map columns, with placeholders in createFormat
     * lining up with the names in createParams. DECIMAL is the only entry with a default precision
     * (31) and scale (0). Some SQL types appear under more than one code: CLOB under VARCHAR and
     * CHAR, and BLOB under BINARY and VARBINARY.
     */
    protected Vector createDataTypes() {
        Vector vector = new Vector();
        NativeDataType DataTypesInfo = new NativeDataType();
        DataTypesInfo.typeName = "VARCHAR";
        DataTypesInfo.typeCode = Types.VARCHAR;
        // 32672 is the largest length the VARCHAR and CHAR entries allow; the CLOB entries carry
        // Integer.MAX_VALUE instead.
        DataTypesInfo.columnSize = 32672;
        DataTypesInfo.createFormat = "VARCHAR({0})";
        DataTypesInfo.createParams = "length";
        DataTypesInfo.jdbcTypeName = "VARCHAR";
        DataTypesInfo.useSsl = false;
        DataTypesInfo.autoCommit = true;
        DataTypesInfo.defaultPrecision = null;
        DataTypesInfo.defaultScale = null;
        vector.add(DataTypesInfo);
        DataTypesInfo = new NativeDataType();
        DataTypesInfo.typeName = "CLOB";
        DataTypesInfo.typeCode = Types.VARCHAR;
        DataTypesInfo.columnSize = Integer.MAX_VALUE;
        DataTypesInfo.createFormat = "CLOB";
        DataTypesInfo.createParams = null;
        DataTypesInfo.jdbcTypeName = "VARCHAR";
        DataTypesInfo.useSsl = true;
        DataTypesInfo.autoCommit = true;
        DataTypesInfo.defaultPrecision = null;
        DataTypesInfo.defaultScale = null;
        vector.add(DataTypesInfo);
        DataTypesInfo = new NativeDataType();
        DataTypesInfo.typeName = "CHAR";
        DataTypesInfo.typeCode = Types.CHAR;
        DataTypesInfo.columnSize = 32672;
        DataTypesInfo.createFormat = "CHAR({0})";
        DataTypesInfo.createParams = "length";
        DataTypesInfo.jdbcTypeName = "CHAR";
        DataTypesInfo.useSsl = false;
        DataTypesInfo.autoCommit = true;
        DataTypesInfo.defaultPrecision = null;
        DataTypesInfo.defaultScale = null;
        vector.add(DataTypesInfo);
        DataTypesInfo = new NativeDataType();
        DataTypesInfo.typeName = "CLOB";
        // This CLOB entry is stored under the CHAR code but reports VARCHAR through
        // reportedTypeCode.
        DataTypesInfo.reportedTypeCode = Types.VARCHAR;
        DataTypesInfo.typeCode = Types.CHAR;
        DataTypesInfo.columnSize = Integer.MAX_VALUE;
        DataTypesInfo.createFormat = "CLOB";
        DataTypesInfo.createParams = null;
        DataTypesInfo.jdbcTypeName = "CHAR";
        DataTypesInfo.useSsl = true;
        DataTypesInfo.autoCommit = true;
        DataTypesInfo.defaultPrecision = null;
        DataTypesInfo.defaultScale = null;
        vector.add(DataTypesInfo);
        DataTypesInfo = new NativeDataType();
        DataTypesInfo.typeName = "BOOLEAN";
        DataTypesInfo.typeCode = Types.BOOLEAN;
        DataTypesInfo.columnSize = 1;
        DataTypesInfo.createFormat = "BOOLEAN";
        DataTypesInfo.createParams = null;
        // BOOLEAN reports the JDBC name BIT with a size of 1.
        DataTypesInfo.jdbcTypeName = "BIT";
        DataTypesInfo.useSsl = true;
        DataTypesInfo.autoCommit = true;
        DataTypesInfo.defaultPrecision = null;
        DataTypesInfo.defaultScale = null;
        vector.add(DataTypesInfo);
        DataTypesInfo = new NativeDataType();
        DataTypesInfo.typeName = "BLOB";
        DataTypesInfo.typeCode = Types.BINARY;
        DataTypesInfo.columnSize = Integer.MAX_VALUE;
        DataTypesInfo.createFormat = "BLOB";
        DataTypesInfo.createParams = null;
        DataTypesInfo.jdbcTypeName = "BINARY";
        DataTypesInfo.useSsl = true;
        DataTypesInfo.autoCommit = true;
        DataTypesInfo.defaultPrecision = null;
        DataTypesInfo.defaultScale = null;
        vector.add(DataTypesInfo);
        DataTypesInfo = new NativeDataType();
        DataTypesInfo.typeName = "BLOB";
        DataTypesInfo.typeCode = Types.VARBINARY;
        DataTypesInfo.columnSize = Integer.MAX_VALUE;
        DataTypesInfo.createFormat = "BLOB";
        DataTypesInfo.createParams = null;
        DataTypesInfo.jdbcTypeName = "VARBINARY";
        DataTypesInfo.useSsl = true;
        DataTypesInfo.autoCommit = true;
        DataTypesInfo.defaultPrecision = null;
        DataTypesInfo.defaultScale = null;
        vector.add(DataTypesInfo);
        DataTypesInfo = new NativeDataType();
        DataTypesInfo.typeName = "BIGINT";
        DataTypesInfo.typeCode = Types.BIGINT;
        DataTypesInfo.columnSize = 19;
        DataTypesInfo.createFormat = "BIGINT";
        DataTypesInfo.createParams = null;
        DataTypesInfo.jdbcTypeName = "BIGINT";
        DataTypesInfo.useSsl = true;
        DataTypesInfo.autoCommit = true;
        DataTypesInfo.defaultPrecision = null;
        DataTypesInfo.defaultScale = null;
        vector.add(DataTypesInfo);
        DataTypesInfo = new NativeDataType();
        DataTypesInfo.typeName = "INTEGER";
        DataTypesInfo.typeCode = Types.INTEGER;
        DataTypesInfo.columnSize = 10;
        DataTypesInfo.createFormat = "INTEGER";
        DataTypesInfo.createParams = null;
        DataTypesInfo.jdbcTypeName = "INTEGER";
        DataTypesInfo.useSsl = true;
        DataTypesInfo.autoCommit = true;
        DataTypesInfo.defaultPrecision = null;
        DataTypesInfo.defaultScale = null;
        vector.add(DataTypesInfo);
        DataTypesInfo = new NativeDataType();
        DataTypesInfo.typeName = "SMALLINT";
        DataTypesInfo.typeCode = Types.SMALLINT;
        DataTypesInfo.columnSize = 5;
        DataTypesInfo.createFormat = "SMALLINT";
        DataTypesInfo.createParams = null;
        DataTypesInfo.jdbcTypeName = "SMALLINT";
        DataTypesInfo.useSsl = true;
        DataTypesInfo.autoCommit = true;
        DataTypesInfo.defaultPrecision = null;
        DataTypesInfo.defaultScale = null;
        vector.add(DataTypesInfo);
        DataTypesInfo = new NativeDataType();
        DataTypesInfo.typeName = "REAL";
        // REAL is registered under the FLOAT code, matching the REAL-to-FLOAT step in mapDataType.
        DataTypesInfo.typeCode = Types.FLOAT;
        DataTypesInfo.columnSize = 23;
        DataTypesInfo.createFormat = "REAL";
        DataTypesInfo.createParams = null;
        DataTypesInfo.jdbcTypeName = "FLOAT";
        DataTypesInfo.useSsl = true;
        DataTypesInfo.autoCommit = true;
        DataTypesInfo.defaultPrecision = null;
        DataTypesInfo.defaultScale = null;
        vector.add(DataTypesInfo);
        DataTypesInfo = new NativeDataType();
        DataTypesInfo.typeName = "DOUBLE";
        DataTypesInfo.typeCode = Types.DOUBLE;
        DataTypesInfo.columnSize = 52;
        DataTypesInfo.createFormat = "DOUBLE";
        DataTypesInfo.createParams = null;
        DataTypesInfo.jdbcTypeName = "DOUBLE";
        DataTypesInfo.useSsl = true;
        DataTypesInfo.autoCommit = true;
        DataTypesInfo.defaultPrecision = null;
        DataTypesInfo.defaultScale = null;
        vector.add(DataTypesInfo);
        DataTypesInfo = new NativeDataType();
        DataTypesInfo.typeName = "DECIMAL";
        DataTypesInfo.typeCode = Types.DECIMAL;
        DataTypesInfo.columnSize = 31;
        DataTypesInfo.createFormat = "DECIMAL({0}, {1})";
        DataTypesInfo.createParams = "precision, scale";
        DataTypesInfo.jdbcTypeName = "DECIMAL";
        DataTypesInfo.useSsl = true;
        DataTypesInfo.autoCommit = false;
        DataTypesInfo.defaultPrecision = "31";
        DataTypesInfo.defaultScale = "0";
        vector.add(DataTypesInfo);
        DataTypesInfo = new NativeDataType();
        DataTypesInfo.typeName = "DATE";
        DataTypesInfo.typeCode = Types.DATE;
        DataTypesInfo.columnSize = 10;
        DataTypesInfo.createFormat = "DATE";
        DataTypesInfo.createParams = null;
        DataTypesInfo.jdbcTypeName = "DATE";
        DataTypesInfo.useSsl = true;
        DataTypesInfo.autoCommit = true;
        DataTypesInfo.defaultPrecision = null;
        DataTypesInfo.defaultScale = null;
        vector.add(DataTypesInfo);
        DataTypesInfo = new NativeDataType();
        DataTypesInfo.typeName = "TIME";
        DataTypesInfo.typeCode = Types.TIME;
        DataTypesInfo.columnSize = 8;
        DataTypesInfo.createFormat = "TIME";
        DataTypesInfo.createParams = null;
        DataTypesInfo.jdbcTypeName = "TIME";
        DataTypesInfo.useSsl = true;
        DataTypesInfo.autoCommit = true;
        DataTypesInfo.defaultPrecision = null;
        DataTypesInfo.defaultScale = null;
        vector.add(DataTypesInfo);
        DataTypesInfo = new NativeDataType();
        DataTypesInfo.typeName = "VARCHAR(36)";
        // Reports VARCHAR through reportedTypeCode, with the JDBC name UUID and a fixed size of
        // 36.
        DataTypesInfo.typeCode = 66647;
        DataTypesInfo.reportedTypeCode = Types.VARCHAR;
        DataTypesInfo.columnSize = 36;
        DataTypesInfo.createFormat = "VARCHAR({0})";
        DataTypesInfo.createParams = null;
        DataTypesInfo.jdbcTypeName = "UUID";
        DataTypesInfo.useSsl = false;
        DataTypesInfo.autoCommit = false;
        DataTypesInfo.defaultPrecision = null;
        DataTypesInfo.defaultScale = null;
        vector.add(DataTypesInfo);
        DataTypesInfo = new NativeDataType();
        DataTypesInfo.typeName = "TIMESTAMP";
        DataTypesInfo.typeCode = Types.TIMESTAMP;
        DataTypesInfo.columnSize = 29;
        DataTypesInfo.createFormat = "TIMESTAMP";
        DataTypesInfo.createParams = null;
        DataTypesInfo.jdbcTypeName = "TIMESTAMP";
        DataTypesInfo.useSsl = true;
        DataTypesInfo.autoCommit = true;
        DataTypesInfo.defaultPrecision = null;
        DataTypesInfo.defaultScale = null;
        vector.add(DataTypesInfo);
        return vector;
    }

    public void mergeTable(TableSource source, TableSource domainName, CacheWriteOptions requestOptions) throws Exception {
        // Throws before any metadata query when supportsMerge is false.
        if (!this.supportsMerge()) {
            throw new TextException(DataAccessMessages.format("The merge operation is not supported in {0} data base.", new Object[]{this.getDbName()}));
        } else {
            String schName = this.normalizeIdentifier(domainName.getName());
            // The builder takes schema, table and name in this order, and the same order is passed
            // to getColumns below.
            TableSource tgtDomain = TableSource.builderOf(this.normalizeIdentifier(domainName.getSchema()), this.normalizeIdentifier(domainName.getTable()), schName).build();
            ColumnDescriptor[] columnDescriptors = this.getColumns(tgtDomain.getSchema(), tgtDomain.getTable(), tgtDomain.getName(), (String) null);
            List columnNames = new ArrayList();
            List aKey = new ArrayList();
            int len = columnDescriptors.length;

            // Collects every column name in metadata order and records the positions of the
            // columns that DbUtils.isKeyColumn accepts under the request options. With columns ID,
            // NAME and QTY and only ID a key, keyIndex ends up as {0}.
            for (int i = 0; i < len; ++i) {
                ColumnDescriptor columnDescriptor = columnDescriptors[i];
                columnNames.add(columnDescriptor.getColumnName());
                if (DbUtils.isKeyColumn(columnDescriptor, requestOptions)) {
                    aKey.add(Integer.valueOf(i));
                }
            }

            // Copies the boxed positions into the int array that renderMerge takes; with no key
            // columns it stays empty.
            int[] keyIndex = new int[aKey.size()];

            for (int i = 0; i < keyIndex.length; ++i) {
                keyIndex[i] = ((Integer) aKey.get(i)).intValue();
            }

            // The merge text is built from the target and source full names, all target column
            // names and the key positions, and then run with no parameters.
            String sql = this.renderMerge(this.getFullTableName(tgtDomain), this.getFullTableName(source), columnNames, keyIndex);
            this.execute(new NamedHandle(new SqlStatement(sql, null, OpType.UNKNOWN), 1), null, 0);
        }
    }

    /**
     * Any exception from the drop is swallowed, so createTempTable goes on to CREATE TABLE whether
     * or not the drop worked.
     */
    private void dropTable(TableSource domainName) throws Exception {
        String sql = StringUtil.formatMessage("DROP TABLE {0}", new String[]{this.getFullTableName(domainName)});

        try {
            this.execute(new NamedHandle(SqlStatement.parse(sql), 1), new SqlParameterList(), 0);
        } catch (Exception e) {
        }

    }

    /** Derby has no catalogs: a table is named schema.table (the node keeps the catalog in its schema). */
    public String getFullTableName(TableSource table) throws Exception {
        return super.getFullTableName(TableSource.builderOf(null, table.getTable(), table.getName()).build());
    }

    /**
     * Normalizes the new table's names the way mergeTable does and returns that normalized source,
     * so later calls name the table exactly as it was created. WITH NO DATA copies the column
     * layout of previousDomain without its rows.
     */
    public TableSource createTempTable(TableSource previousDomain, TableSource newDomain, boolean dropExisting, CacheWriteOptions requestOptions) throws Exception {
        String schName = this.normalizeIdentifier(newDomain.getName());
        TableSource tgtDomain = TableSource.builderOf(this.normalizeIdentifier(newDomain.getSchema()), this.normalizeIdentifier(newDomain.getTable()), schName).build();
        if (dropExisting) {
            this.dropTable(tgtDomain);
        }

        String sql = StringUtil.formatMessage("CREATE TABLE {0} AS SELECT * FROM {1} WITH NO DATA", new String[]{this.getFullTableName(tgtDomain), this.getFullTableName(previousDomain)});
        this.execute(new NamedHandle(new SqlStatement(sql, null, OpType.UNKNOWN), 1), null, 0);
        return tgtDomain;
    }

    /**
     * The text left by stripPrefix is split at its first semicolon. The part before it is the
     * database name, stored under file, and the rest is parsed as options, so
     * jdbc:derby:/data/shop;create=true gives file /data/shop plus the parsed create=true. With no
     * semicolon, or nothing after it, the table holds only file.
     */
    protected Hashtable parseOptions(String connectionUrl) throws Exception {
        connectionUrl = this.stripPrefix(connectionUrl, PREFIXES);
        int index = connectionUrl.indexOf(";");
        Hashtable options = null;
        String dbName;
        if (index != -1) {
            if (index + 1 < connectionUrl.length()) {
                options = ConnectionStringParser.parse(connectionUrl.substring(index + 1));
            }

            dbName = connectionUrl.substring(0, index);
        } else {
            dbName = connectionUrl;
        }

        if (options == null) {
            options = new Hashtable();
        }

        // Put in last, so a file key inside the option text is replaced by the database name.
        options.put("file", dbName);
        return options;
    }

    class DerbyRewriter extends SchemaQualifyingRewriter {

        public DerbyRewriter(AbstractDbDataAccess dbCtxReferenced, boolean ellipsis, boolean createStmt) {
            super(dbCtxReferenced, ellipsis, createStmt);
        }

        // Moves the statement's row bounds into a binding, using 0 when only the upper bound is set
        protected boolean walkElement(ResultNode select) throws Exception {
            // Handles only BoundedRowSet nodes with at least one bound and returns true for them
            // without calling the base walker. With no lower bound and an upper bound of 10 the
            // binding holds 0 and 10; with only a lower bound the upper part is null.
            if (select instanceof BoundedRowSet) {
                BoundedRowSet statement = (BoundedRowSet) select;
                if (statement.getUpperBound() != null || statement.getLowerBound() != null) {
                    ExprBinding binding;
                    if (statement.getLowerBound() == null) {
                        binding = new ExprBinding(new NamedValueRef(new TypedValue(ValueType.NUMBER, "0")), false);
                    } else {
                        binding = new ExprBinding(statement.getLowerBound(), false);
                    }
                    binding.setResult(statement.getUpperBound(), false, false);
                    statement.setHolder(binding);
                    return true;
                }
            }

            return super.walkElement(select);
        }

        // INDEXOF(a, b) becomes LOCATE(b, a) - 1
        protected NamedTypeBase rewriteExpression(NamedTypeBase statement) throws Exception {
            if (statement instanceof FunctionCallExpr) {
                FunctionCallExpr callExpr = (FunctionCallExpr) statement;
                if (StringUtil.equalsIgnoreCase(callExpr.getFunctionName(), "INDEXOF")) {
                    CloneableList<AbstractNode> args = callExpr.getArguments();
                    // Swaps the first two arguments in place: the inner set stores the old first
                    // argument at index 1 and returns the old second, which the outer set puts at
                    // index 0. For INDEXOF('abc', 'b') this gives LOCATE('b', 'abc'), which is 2,
                    // minus 1, so 1, the zero-based position; a miss makes LOCATE return 0 and the
                    // result -1. The same list becomes the LOCATE arguments.
                    args.set(0, args.set(1, args.get(0)));
                    FunctionCallExpr locExp = new FunctionCallExpr("LOCATE", args, callExpr.getExtraOptions());
                    return new WrappedColumn(new ArithmeticExpr(ArithmeticOperator.MINUS, locExp, new NamedValueRef(ValueType.NUMBER, "1")));
                }
            }

            return super.rewriteExpression(statement);
        }

        /**
         * Same INDEXOF rewrite as for expressions; as an operand the arithmetic stands unwrapped.
         */
        protected AbstractNode rewriteOperand(AbstractNode operand) throws Exception {
            if (operand instanceof FunctionCallExpr) {
                FunctionCallExpr functionCall = (FunctionCallExpr) operand;
                if (StringUtil.equalsIgnoreCase(functionCall.getFunctionName(), "INDEXOF")) {
                    CloneableList<AbstractNode> arguments = functionCall.getArguments();
                    // Same swap of the first two arguments as in rewriteExpression, done on the
                    // list that getArguments returns.
                    arguments.set(0, arguments.set(1, arguments.get(0)));
                    FunctionCallExpr locate = new FunctionCallExpr("LOCATE", arguments, functionCall.getExtraOptions());
                    return new ArithmeticExpr(ArithmeticOperator.MINUS, locate, new NamedValueRef(ValueType.NUMBER, "1"));
                }
            }

            return super.rewriteOperand(operand);
        }
    }
}
