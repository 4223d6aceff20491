/*
 * Adapts a generic JDBC data-access layer to Oracle. Metadata lookups for schemas, columns, keys,
 * procedures and synonyms first normalise names to upper case and to the server's name-length
 * limit, then read driver metadata or the ALL_* dictionary views. Connection handling builds
 * thin-driver URLs from options and parses them back. When a connection is reset, it also derives
 * the name limit from the server version and switches the session to character length semantics.
 * Bulk loads run createTempTable, finishTable, a MERGE, prepareTable and truncateTempTable in
 * turn, and the indexes vector and tempTables list carry state between those calls. Queries are
 * wrapped with ROWNUM for limit and offset, and type codes are mapped both ways between JDBC and
 * Oracle types.
 */
package SelveVik;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.sql.Types;

/**
 * Public metadata methods upper-case identifiers only when identifierCaseRules reports upper-case
 * storage; otherwise names pass through exactly as given.
 */
public class OracleDatabase extends AbstractDbDataAccess {

    /**
     * Key column cached by each getColumns call for readColumnInfo. It is null when that table has
     * no primary key. After a synonym fallback it holds the target table's key column, because the
     * nested getColumns call overwrites it.
     */
    private String pkColumn;

    /**
     * Passed unchanged to SqlValue.createForName by createDriver; the URL and options handed to
     * createDriver are not used for that call.
     */
    private String connectionString;

    /**
     * Indexes and primary-key constraints that finishTable disabled and prepareTable has not yet
     * restored. Each ConnectionInfo entry reuses its fields: url holds the table name, user the
     * index name, password the constraint name, and catalog the constraint type ('P' for a primary
     * key, empty for a plain index).
     */
    private Vector<ConnectionInfo> indexes = new Vector<>();
    /**
     * Names of global temporary tables made by createTempTable, allocated on first use.
     * finishTable and prepareTable skip these tables, and truncateTempTable only empties tables
     * listed here.
     */
    private List<String> tempTables = null;
    /**
     * Prefix that parseOptions requires, through checkUrlPrefix, before it reads host, port and
     * SID out of a URL.
     */
    private static final String[] urlPrefix = new String[]{"jdbc:oracle:thin:"};
    /**
     * Set once any temp table has been created and never cleared in this class, so it enables the
     * temp-table skip in finishTable and prepareTable for every listed name at once.
     */
    private boolean tempTableCreated = false;


    /**
     * The metadata view goes to the base class; the connection string is kept only for
     * createDriver.
     */
    public OracleDatabase(ConnectionView metaData, String connectionString) {
        super(metaData);
        this.connectionString = connectionString;
    }

    @Override
    public DataAccessCapabilities getSettings() {
        // Starts from the base settings, names server and sid as the key connection properties,
        // and marks neither catalog nor schema as single.
        this.capabilities = super.getSettings();
        this.capabilities.keyProperties = new String[]{"server", "sid"};
        this.capabilities.singleCatalog = false;
        this.capabilities.singleSchema = false;
        return this.capabilities;
    }

    @Override
    public CatalogEntry[] getCatalogs() throws Exception {
        // Connects even though the answer is fixed: the one catalog name returned here is the same
        // one readCatalog, readTableCatalog and readProcedureCatalog report.
        ensureConnected();
        logMessage("Invoking getCatalogs()", 5);
        logMessage("Single Catalog:CData", 5);
        return new CatalogEntry[]{
            new CatalogEntry("CData", null)
        };
    }

    @Override
    public NameList[] getSchemas(String catalog) throws Exception {
        ensureConnected();
        // The catalog is upper-cased only under upper-case storage, then handed to driver
        // getSchemas with a null schema pattern, so schemas are not narrowed by name.
        catalog = this.identifierCaseRules.storesUpperCase()
            ? StringUtil.toUpperCase(catalog)
            : catalog;
        logMessage(StringUtil.formatMessage("Invoking getSchemas({0})", new String[]{catalog}), 5);
        return readSchemaInfo(new ResultSetReader(this.connection.getMetaData().getSchemas(catalog, null)), catalog);
    }

    /**
     * 按标识符大小写规则和名称长度限制处理参数后调用父类实现。
     *
     * @param catalog           catalog参数。
     * @param schemaPattern     schemaPattern参数。
     * @param procedureNameLike 名称参数。
     * @return ColumnInfo数组。
     * @throws Exception 读取时发生异常。
     */
    @Override
    public ColumnInfo[] getIndexes(String catalog, String schemaPattern, String procedureNameLike) throws Exception {
        catalog = this.identifierCaseRules.storesUpperCase()
            ? StringUtil.toUpperCase(catalog)
            : catalog;
        schemaPattern = this.identifierCaseRules.storesUpperCase()
            ? StringUtil.toUpperCase(schemaPattern)
            : schemaPattern;
        // The name is cut to maxNameLength before it is upper-cased. For example, with a limit of
        // 30, a 40-character pattern keeps its first 30 characters and then becomes upper case;
        // catalog and schema only change case.
        procedureNameLike = truncateName(procedureNameLike, this.maxNameLength);
        procedureNameLike = this.identifierCaseRules.storesUpperCase()
            ? StringUtil.toUpperCase(procedureNameLike)
            : procedureNameLike;
        return super.getIndexes(catalog, schemaPattern, procedureNameLike);
    }

    /**
     * 返回查询表的列信息。
     *
     * @param catalog       catalog参数。
     * @param schemaPattern schemaPattern参数。
     * @param tableNameLike tableNameLike参数。
     * @param columnLike    columnLike参数。
     * @return ColumnDescriptor数组。
     * @throws Exception 读取列信息时发生异常。
     */
    @Override
    public ColumnDescriptor[] getColumns(String catalog, String schemaPattern, String tableNameLike, String columnLike) throws Exception {
        // Connects before any lookup, because the key-column query below runs against the
        // dictionary views.
        ensureConnected();
        catalog = this.identifierCaseRules.storesUpperCase()
            ? StringUtil.toUpperCase(catalog)
            : catalog;
        schemaPattern = this.identifierCaseRules.storesUpperCase()
            ? StringUtil.toUpperCase(schemaPattern)
            : schemaPattern;
        tableNameLike = truncateName(tableNameLike, this.maxNameLength);
        tableNameLike = this.identifierCaseRules.storesUpperCase()
            ? StringUtil.toUpperCase(tableNameLike)
            : tableNameLike;
        // Must run before the column rows are read below, since readColumnInfo compares every
        // column name against the cached value.
        this.pkColumn = getPrimaryKeyColumn(schemaPattern, tableNameLike);
        if (this.maxNameLength > 0 && tableNameLike != null && tableNameLike.length() > this.maxNameLength) {
            tableNameLike = tableNameLike.substring(0, this.maxNameLength);
        }
        logMessage(StringUtil.formatMessage("Invoking getColumns({0}, {1}, {2})", new String[]{catalog, schemaPattern, tableNameLike}), 2);
        // Key names go to readColumns alongside the driver rows. The driver call passes a null
        // catalog and a null column pattern, so columnLike does not narrow the result.
        List pkNames = getPrimaryKeyNames(catalog, schemaPattern, tableNameLike);
        ColumnDescriptor[] columnInfo = readColumns(new ResultSetReader(this.connection.getMetaData().getColumns((String) null, schemaPattern, tableNameLike, (String) null)), pkNames, catalog, schemaPattern, tableNameLike);
        if (columnInfo != null && columnInfo.length != 0) {
            return columnInfo;
        }
        // When the name yields no columns it is tried as a synonym instead; getSynonymColumns
        // returns an empty array when that also finds nothing.
        return getSynonymColumns(catalog, schemaPattern, tableNameLike);
    }

    @Override
    public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schemaPattern, String tableName) throws Exception {
        catalog = this.identifierCaseRules.storesUpperCase()
            ? StringUtil.toUpperCase(catalog)
            : catalog;
        schemaPattern = this.identifierCaseRules.storesUpperCase()
            ? StringUtil.toUpperCase(schemaPattern)
            : schemaPattern;
        tableName = truncateName(tableName, this.maxNameLength);
        tableName = this.identifierCaseRules.storesUpperCase()
            ? StringUtil.toUpperCase(tableName)
            : tableName;
        // Binds :1 to the exact table name and :2 to an owner LIKE pattern with '/' as the escape
        // character. Rows come back sorted by column name rather than by key position.
        String sql = "" +
            "SELECT NULL AS table_cat,\n" +
            "       c.owner AS table_schem,\n" +
            "       c.table_name,\n" +
            "       c.column_name,\n" +
            "       c.position AS key_seq,\n" +
            "       c.constraint_name AS pk_name\n" +
            "FROM all_cons_columns c, all_constraints k\n" +
            "WHERE k.constraint_type = 'P'\n" +
            "  AND k.table_name = :1\n" +
            "  AND k.owner like :2 escape '/'\n" +
            "  AND k.constraint_name = c.constraint_name \n" +
            "  AND k.table_name = c.table_name \n" +
            "  AND k.owner = c.owner \n" +
            "ORDER BY column_name\n";
        SqlParameterList params = new SqlParameterList();
        params.add(new SqlParameter("1", tableName));
        // A null schema becomes '%', so the owner filter matches every owner, and keys of
        // same-named tables in several schemas can all be returned.
        params.add(new SqlParameter("2", schemaPattern == null ? "%" : schemaPattern));
        return readPrimaryKeys(executeSimpleQuery(sql, params), schemaPattern, tableName);
    }

    @Override
    public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String tableName, int keyType) throws Exception {
        catalog = this.identifierCaseRules.storesUpperCase()
            ? StringUtil.toUpperCase(catalog)
            : catalog;
        schema = this.identifierCaseRules.storesUpperCase()
            ? StringUtil.toUpperCase(schema)
            : schema;
        tableName = truncateName(tableName, this.maxNameLength);
        tableName = this.identifierCaseRules.storesUpperCase()
            ? StringUtil.toUpperCase(tableName)
            : tableName;
        // Only one side of the relationship is filtered. The other side's schema and table stay
        // null, so their SQL conditions and bind parameters are left out.
        String pkSchema = null;
        String pkTable = null;
        String fkSchema = null;
        String fkTable = null;
        // keyType为2时按被引用的主键表过滤，否则按外键表过滤
        if (keyType == 2) {
            pkSchema = schema;
            pkTable = tableName;
        } else {
            fkSchema = schema;
            fkTable = tableName;
        }
        // The WHERE clause starts with 1 = 1 so each optional filter can be appended with a
        // leading AND. delete_rule maps CASCADE to 0, SET NULL to 2 and anything else to 1;
        // deferrability maps DEFERRABLE to 5, DEFERRED to 6 and NOT DEFERRABLE to 7. Columns pair
        // up by equal position within both constraints. Example: keyType 2, schema S and table T
        // add p.table_name = :1 and p.owner = :3, and the rows are ordered by the foreign-key
        // side.
        String sql = "SELECT NULL AS pktable_cat,       p.owner as pktable_schem,       p.table_name as pktable_name,       pc.column_name as pkcolumn_name,       NULL as fktable_cat,       f.owner as fktable_schem,       f.table_name as fktable_name,       fc.column_name as fkcolumn_name,       fc.position as key_seq,       NULL as update_rule,       decode (f.delete_rule, 'CASCADE', 0, 'SET NULL', 2, 1) as delete_rule,       f.constraint_name as fk_name,       p.constraint_name as pk_name,       decode(f.deferrable,       'DEFERRABLE',5      ,'NOT DEFERRABLE',7      , 'DEFERRED', 6      ) deferrability       FROM all_cons_columns pc, all_constraints p,      all_cons_columns fc, all_constraints f WHERE 1 = 1"
            + (pkTable != null ? "  AND p.table_name = :1" : "") + (fkTable != null ? "  AND f.table_name = :2" : "")
            + (pkSchema != null ? "  AND p.owner = :3" : "") + (fkSchema != null ? "  AND f.owner = :4" : "")
            + "  AND f.constraint_type = 'R'  AND p.owner = f.r_owner  AND p.constraint_name = f.r_constraint_name  AND p.constraint_type = 'P'  AND pc.owner = p.owner  AND pc.constraint_name = p.constraint_name  AND pc.table_name = p.table_name  AND fc.owner = f.owner  AND fc.constraint_name = f.constraint_name  AND fc.table_name = f.table_name  AND fc.position = pc.position"
            + (fkTable == null ? " ORDER BY fktable_schem, fktable_name, key_seq"
            : " ORDER BY pktable_schem, pktable_name, key_seq");
        SqlParameterList params = new SqlParameterList();
        // A parameter is added only for each placeholder that was put into the SQL above, so names
        // and placeholders always match.
        if (pkTable != null) {
            params.add(new SqlParameter("1", pkTable));
        }
        if (fkTable != null) {
            params.add(new SqlParameter("2", fkTable));
        }
        if (pkSchema != null) {
            params.add(new SqlParameter("3", pkSchema));
        }
        if (fkSchema != null) {
            params.add(new SqlParameter("4", fkSchema));
        }
        return readForeignKeys(executeSimpleQuery(sql, params), schema, tableName);
    }

    @Override
    public RoutineMetadata[] getProcedures(String catalog, String schemaPattern, String procedureNameLike) throws Exception {
        // The driver is asked for every procedure in the schema with a null name pattern.
        // procedureNameLike goes to readProcedureInfo instead, and the reported catalog is the
        // fixed single name.
        ensureConnected();
        catalog = this.identifierCaseRules.storesUpperCase()
            ? StringUtil.toUpperCase(catalog)
            : catalog;
        schemaPattern = this.identifierCaseRules.storesUpperCase()
            ? StringUtil.toUpperCase(schemaPattern)
            : schemaPattern;
        logMessage(StringUtil.formatMessage("Invoking getProcedures({0}, {1})", new String[]{catalog, schemaPattern}), 5);
        return readProcedureInfo(new ResultSetReader(this.connection.getMetaData().getProcedures(null, schemaPattern, null)), "CData", schemaPattern, procedureNameLike);
    }

    @Override
    public ProcedureColumn[] getProcedureParameters(String catalog, String schemaPattern, String procedureName) throws Exception {
        ensureConnected();
        catalog = this.identifierCaseRules.storesUpperCase()
            ? StringUtil.toUpperCase(catalog)
            : catalog;
        schemaPattern = this.identifierCaseRules.storesUpperCase()
            ? StringUtil.toUpperCase(schemaPattern)
            : schemaPattern;
        procedureName = this.identifierCaseRules.storesUpperCase()
            ? StringUtil.toUpperCase(procedureName)
            : procedureName;
        logMessage(StringUtil.formatMessage("Invoking getProcedureParameters({0}, {1}, {2})", new String[]{catalog, schemaPattern, procedureName}), 5);
        // The procedure name is upper-cased but not truncated, unlike table names. The catalog
        // argument is only logged, and the driver gets null for both the catalog and the column
        // pattern.
        return readProcedureParameters(new ResultSetReader(this.connection.getMetaData().getProcedureColumns(null, schemaPattern, procedureName, null)), "CData", schemaPattern, procedureName);
    }

    @Override
    public RoutineMetadata[] getFunctions(String catalog, String schemaPattern, String functionNameLike) throws Exception {
        // Functions are not listed for this database; both function lookups answer with empty
        // arrays.
        return new RoutineMetadata[0];
    }

    @Override
    public ProcedureColumn[] getFunctionParameters(String catalog, String schemaPattern, String functionName) throws Exception {
        return new ProcedureColumn[0];
    }

    @Override
    protected ColumnDescriptor readColumnInfo(ResultSetReader reader, List<String> primaryKeyNames, String catalog, String schemaPattern, String tableNameLike) throws Exception {
        // Driver ordinals start at 1 and are shifted to 0-based, so 3 becomes 2; a value of 0
        // stays 0.
        int index = reader.getInt("ORDINAL_POSITION");
        if (index > 0) {
            index--;
        }
        // Missing catalog, schema or table values fall back to the arguments given to getColumns.
        String catalog2 = reader.getStringOrDefault("TABLE_CAT", catalog);
        String schema = reader.getStringOrDefault("TABLE_SCHEM", schemaPattern);
        String table = reader.getStringOrDefault("TABLE_NAME", tableNameLike);
        String name = reader.getString("COLUMN_NAME");
        String srcDataType = reader.getString("TYPE_NAME");
        // DATA_TYPE defaults to -99 when absent. The raw code drives the length rules below, while
        // the mapped code is what the descriptor reports.
        int sourceDataType = reader.getIntOrDefault("DATA_TYPE", -99);
        int dataType = mapDataType(sourceDataType);
        // Without COLUMN_SIZE the base length is 2000. CLOB gets Integer.MAX_VALUE. The -104 and
        // -103 types both become VARCHAR in mapDataType and get longer lengths here: COLUMN_SIZE 2
        // with DECIMAL_DIGITS 6 gives 2 + 6 + 11 = 19 for -104, and COLUMN_SIZE 2 gives 6 for
        // -103.
        int length = reader.getIntOrDefault("COLUMN_SIZE", 2000);
        if (sourceDataType == Types.CLOB) {
            length = Integer.MAX_VALUE;
        } else if (sourceDataType == -104) {
            length += reader.getInt("DECIMAL_DIGITS") + 11;
        } else if (sourceDataType == -103) {
            length += 4;
        }
        // formatBoolean's result is stored under isSearchable in the extended type list, which
        // alternates keys and values: SystemDataType, the driver type name, isSearchable, then
        // this text.
        String isSearchable = formatBoolean(sourceDataType, "");

        List extendDataType = new ArrayList();
        extendDataType.add("SystemDataType");
        extendDataType.add(srcDataType);
        extendDataType.add("isSearchable");
        extendDataType.add(isSearchable);

        // IS_GENERATEDCOLUMN text is parsed with false as the default.
        boolean isGeneratedColumn = StringUtil.parseBoolean(reader.getString("IS_GENERATEDCOLUMN"), false);
        // pkColumn is set by the most recent getColumns call, so this flag reflects that table's
        // first key column.
        Boolean isKey = StringUtil.equalsIgnoreCase(name, this.pkColumn);
        // Nullability prefers the IS_NULLABLE text and falls back to NULLABLE == 1. The first
        // boolean after it comes from the key-name list, the second from pkColumn. DECIMAL_DIGITS
        // defaults to -127 when absent.
        return new ColumnDescriptor(
            index,
            catalog2,
            schema,
            table,
            name,
            dataType,
            0,
            length,
            ColumnConverter.getAdjustedLength(dataType, length),
            reader.getIntOrDefault("DECIMAL_DIGITS", -127),
            isGeneratedColumn,
            true,
            false,
            StringUtil.parseBoolean(reader.getString("IS_NULLABLE"), reader.getInt("NULLABLE") == 1),
            reader.getBoolean("ISREADONLY"),
            primaryKeyNames.contains(name),
            isKey.booleanValue(),
            reader.getString("REMARKS"),
            (String) null,
            extendDataType);
    }

    /**
     * 获得主键列名。
     *
     * @param tableName 表名。
     * @return 主键名。
     * @throws Exception 读取主键名时发生异常。
     */
    private String getPrimaryKeyColumn(String tableName) throws Exception {
        // This single-argument form searches every owner, because a null schema becomes the '%'
        // owner pattern.
        return getPrimaryKeyColumn(null, tableName);
    }

    /**
     * Rows are ordered by key position, so the first row holds the first key column, and only that
     * one is returned; null means the table has no primary key. Any exception is rethrown as a
     * coded exception under GetIdentityColumn, and an opened reader is closed in the finally
     * block.
     */
    private String getPrimaryKeyColumn(String schema, String tableName) throws Exception {
        String query = "" +
            "SELECT cols.column_name, cols.position\n" +
            "FROM all_constraints cons, all_cons_columns cols\n" +
            "WHERE cols.table_name = :1\n" +
            "AND cons.constraint_type = 'P'\n" +
            "AND cons.constraint_name = cols.constraint_name\n" +
            "AND cons.owner = cols.owner\n" +
            "AND cols.owner like :2 escape '/'\n" +
            "ORDER BY cols.table_name, cols.position";
        SqlParameterList params = new SqlParameterList();
        params.add(new SqlParameter("1", tableName));
        params.add(new SqlParameter("2", schema == null ? "%" : schema));

        ResultSetReader reader = null;

        try {
            reader = executeSimpleQuery(query, params);
            if (!reader.next()) {
                return null;
            }
            return reader.getString("column_name");
        } catch (Exception exception) {
            throw new CodedException2("GetIdentityColumn", CodedException.messageOf(exception), exception);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    @Override
    public String getDbName() {
        return "Oracle";
    }


    @Override
    protected SqlValue createDriver(String connectionUrl, String assemblyPath, HashMap<String, String> connectionOptions) throws Exception {
        // Driver creation ignores the URL, assembly path and options, and loads from the
        // connection string the constructor kept.
        return SqlValue.createForName(this.connectionString);
    }

    @Override
    protected SchemaQualifyingRewriter createQueryProcessor() {
        // buildSqlText creates a fresh rewriter on every call, so it always receives the current
        // maxNameLength set by openConnection.
        return new ContextRewriter(this, this.maxNameLength, false, true);
    }

    @Override
    protected String readCatalog(ResultSetReader reader) throws Exception {
        // Catalog readers ignore the row and return the same single name that getCatalogs reports.
        return "CData";
    }

    @Override
    protected String readTableCatalog(ResultSetReader reader) throws Exception {
        return "CData";
    }

    @Override
    protected String readProcedureCatalog(ResultSetReader reader) throws Exception {
        return "CData";
    }

    @Override
    protected String buildConnectionString(HashMap<String, String> options) throws Exception {
        // The URL is assembled as the thin prefix, an optional user, an optional '/password', then
        // '@' followed by either the datasource text or a DESCRIPTION block. Example: user app,
        // server db1, protocol TCP, port 1521 and sid ORCL give
        // jdbc:oracle:thin:app@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=db1)(PORT=1521))(CONNECT_DATA=(SID=ORCL))).
        StringBuffer strings = new StringBuffer();
        strings.append("jdbc:oracle:thin:");
        String user = options.get("user");
        // userid is consulted only when user is missing or empty.
        if (user == null || user.length() <= 0) {
            user = options.get("userid");
        }
        if (user != null && user.length() > 0) {
            strings.append(user);
        }
        String password = options.get("password");
        if (password != null && password.length() > 0) {
            strings.append("/").append(password);
        }
        // A non-empty datasource is used verbatim after '@' and skips every host, protocol, port
        // and service check below.
        String dataSource = options.get("datasource");
        if (dataSource != null && dataSource.length() > 0) {
            strings.append("@").append(dataSource);
        } else {
            String host = options.get("server");
            // Without a datasource, server, protocol and port are all required, plus at least one
            // of servicename or sid. Each missing value throws a coded exception that names it.
            if (host == null || host.length() <= 0) {
                throw new CodedException2("Oracle", "To connect please provide a value for host.");
            }
            String protocol = options.get("protocol");
            if (protocol == null || protocol.length() <= 0) {
                throw new CodedException2("Oracle", "To connect please provide a value for protocol.");
            }
            String port = options.get("port");
            if (port == null || port.length() <= 0) {
                throw new CodedException2("Oracle", "To connect please provide a value for port.");
            }
            String serviceName = options.get("servicename");
            String sid = options.get("sid");
            if ((serviceName == null || serviceName.length() <= 0) && (sid == null || sid.length() <= 0)) {
                throw new CodedException2("Oracle", "To connect please provide a value for ServiceName or SID.");
            }
            String url = "(DESCRIPTION=(ADDRESS=(PROTOCOL={0})(HOST={1})(PORT={2}))(CONNECT_DATA=({3})))";
            String connectUrl = "";
            String serviceOrSid;
            // servicename wins when both are given; sid is used only when servicename is empty.
            if (serviceName != null && serviceName.length() > 0) {
                serviceOrSid = "SERVICE_NAME=" + serviceName;
            } else {
                serviceOrSid = "SID=" + sid;
            }

            strings.append("@");
            strings.append(StringUtil.formatMessage(url, new String[]{protocol, host, port, serviceOrSid}));
        }
        String integratedSecurity = options.get("integratedsecurity");
        if (integratedSecurity != null && integratedSecurity.length() >= 0 &&
            StringUtil.parseBoolean(integratedSecurity, false)) {
        }
        return strings.toString();
    }


    @Override
    protected Table[] getTables(String catalog, String schema, String tableName, boolean isIncludeSys) throws Exception {
        // Tables from the base lookup come first, followed by synonyms for the same filter. If the
        // base finds no table, only the synonym array is returned, which may be empty.
        catalog = this.identifierCaseRules.storesUpperCase()
            ? StringUtil.toUpperCase(catalog)
            : catalog;
        schema = this.identifierCaseRules.storesUpperCase()
            ? StringUtil.toUpperCase(schema)
            : schema;
        tableName = this.identifierCaseRules.storesUpperCase()
            ? StringUtil.toUpperCase(tableName)
            : tableName;
        Object adtVariable = null;
        Table[] tableInfos = super.getTables(catalog, schema, tableName, isIncludeSys);
        Table[] synonymInfos = getSynonyms(catalog, schema, tableName);
        if (tableInfos != null && tableInfos.length > 0) {
            if (synonymInfos != null && synonymInfos.length > 0) {
                ArrayList list = new ArrayList();
                for (Table tableInfo : tableInfos) {
                    list.add(tableInfo);
                }
                for (Table synonymInfo : synonymInfos) {
                    list.add(synonymInfo);
                }
                return (Table[]) list.toArray(new Table[list.size()]);
            }
            return tableInfos;
        } else {
            return synonymInfos;
        }
    }


    @Override
    protected void openConnection(boolean isReset) throws Exception {
        super.openConnection(isReset);
        if (isReset) {
            int maxLimit;
            // Only a reset connection re-derives the name limit: 128 for server version 12.2 and
            // later, 30 for anything older.
            Pair serverVersion = getServerVersion();
            if ((serverVersion.first == 12 && serverVersion.second >= 2) || serverVersion.first > 12) {
                maxLimit = 128;
            } else {
                maxLimit = 30;
            }
            // tablenamemaxsize can lower the limit but never raise it. On a 19.x server, 50 stays
            // 50, while 200 and -1 both become 128; on 11.x an absent option gives 30.
            this.maxNameLength = StringUtil.parseInt(getOption("tablenamemaxsize"), maxLimit);
            if (this.maxNameLength > maxLimit || this.maxNameLength == -1) {
                this.maxNameLength = maxLimit;
            }
            // Switches the session to character length semantics, so VARCHAR2(n) columns created
            // on this session hold n characters rather than n bytes.
            execute(new NamedHandle(new SqlStatement(
                "ALTER SESSION SET NLS_LENGTH_SEMANTICS = 'CHAR'", null, OpType.ALTERTABLE), 1),
                new SqlParameterList(), 0);
        }
    }


    @Override
    public ResultRowCursor fetchRows(StatementHandle sessionHandle, SqlParameterList parameters, int fetchSize) throws Exception {
        // Before a DROP TABLE runs, the key lookup for that table is executed. A failure there
        // surfaces as the GetIdentityColumn coded exception, and the drop is then not run. Every
        // other statement goes straight to the base fetch.
        if (sessionHandle.getStatistics().getStatement().getKind() == OpType.DROP) {
            DropTableNode targetTable = sessionHandle.getStatistics().getStatement().asDrop();
            if (targetTable != null && StringUtil.equalsNullSafe("TABLE", targetTable.getTableType())) {
                getPrimaryKeyColumn(targetTable.getTableName());
            }
        }
        return super.fetchRows(sessionHandle, parameters, fetchSize);
    }

    @Override
    public void mergeTable(TableSource srcTable, TableSource destTable, CacheWriteOptions options) throws Exception {
        // Without merge support, a TextException naming the database ends the call before any SQL
        // runs.
        if (!supportsMerge()) {
            throw new TextException(DataAccessMessages.format("The merge operation is not supported in {0} data base.", new Object[]{getDbName()}));
        }

        ColumnDescriptor[] columns = getColumns(destTable.getSchema(), destTable.getTable(), destTable.getName(), (String) null);
        List list = new ArrayList();
        List tempList = new ArrayList();
        int i = 0;
        // Collects every destination column name in order, plus the positions of the columns
        // DbUtils.isKeyColumn accepts under these options; those positions become the ON clause of
        // the MERGE.
        for (int size = columns.length; i < size; i++) {
            ColumnDescriptor column = columns[i];
            list.add(column.getName());
            if (DbUtils.isKeyColumn(column, options)) {
                tempList.add(Integer.valueOf(i));
            }
        }
        int[] pkColumnIndex = new int[tempList.size()];
        for (int j = 0; j < pkColumnIndex.length; ++j) {
            pkColumnIndex[j] = ((Integer) tempList.get(j)).intValue();
        }

        // Both names are cut to maxNameLength before qualification, matching how createTempTable
        // shortened the temp table's name.
        String mergeSql = buildMergeSql(
            getFullTableName(truncateTable(destTable, maxNameLength)),
            getFullTableName(truncateTable(srcTable, maxNameLength)),
            list,
            pkColumnIndex);
        // Indexes are disabled before the MERGE and restored in finally, so even a failing MERGE
        // reaches prepareTable. The source is truncated only after a successful merge, because an
        // exception skips that step.
        try {
            finishTable(destTable, options);
            execute(new NamedHandle(new SqlStatement(mergeSql, null, OpType.UNKNOWN), 1), null, 0);
        } finally {
            prepareTable(destTable, options);
        }
        truncateTempTable(srcTable);
    }

    @Override
    public void mergeTableWithColumns(TableSource sourceTable, TableSource targetTable, ColumnDescriptor[] sourceColumns, ColumnDescriptor[] targetColumns, CacheWriteOptions options) throws Exception {
        // Matching here is by name rather than by key. Each source column also found in
        // targetColumns (DbUtils.indexOfColumn with strictMode) joins the ON clause, the rest go
        // to UPDATE SET, and every source column is inserted. Example: source columns ID and NAME,
        // with ID present in the target, give ON (A.ID=B.ID), UPDATE SET A.NAME=B.NAME and INSERT
        // (ID,NAME) VALUES (B.ID,B.NAME), with identifiers passed through quoteIdentifier.
        String sourceTableName = getFullTableName(truncateTable(sourceTable, this.maxNameLength));
        String targetTableName = getFullTableName(truncateTable(targetTable, this.maxNameLength));
        StringBuilder whereClause = new StringBuilder();
        StringBuilder updateClause = new StringBuilder();
        StringBuilder insertColumnClause = new StringBuilder();
        StringBuilder insertValuesClause = new StringBuilder();
        for (ColumnDescriptor sourceColumn : sourceColumns) {
            String columnName = sourceColumn.getName();

            if (insertColumnClause.length() > 0) {
                insertColumnClause.append(",");
            }
            insertColumnClause.append(quoteIdentifier(columnName));

            int targetColIndex = DbUtils.indexOfColumn(targetColumns, columnName, options.strictMode);

            if (targetColIndex != -1) {
                if (whereClause.length() > 0) {
                    whereClause.append(" AND ");
                }
                whereClause.append("A.").append(quoteIdentifier(columnName)).append("=B.").append(quoteIdentifier(columnName));
            } else {
                if (updateClause.length() > 0) {
                    updateClause.append(",");
                }
                updateClause.append("A.").append(quoteIdentifier(columnName)).append("=B.").append(quoteIdentifier(columnName));
            }

            if (insertValuesClause.length() > 0) {
                insertValuesClause.append(",");
            }
            insertValuesClause.append("B.").append(quoteIdentifier(columnName));
        }

        // The WHEN MATCHED branch is dropped when no column reached UPDATE SET, for example when
        // every source column matched, since an empty SET list is invalid. The ON and SET lists
        // never share a column, and an Oracle MERGE cannot update a column used in its ON clause.
        String mergeSql = "MERGE /*+ APPEND */ INTO " + targetTableName + " A USING " + sourceTableName + " B ON (" + whereClause.toString() + ")" + (updateClause.length() > 0 ? " WHEN MATCHED THEN UPDATE SET " + updateClause.toString() : "") + " WHEN NOT MATCHED THEN INSERT (" + insertColumnClause.toString() + ") VALUES (" + insertValuesClause.toString() + ")";
        try {
            this.finishTable(targetTable, options);
            this.execute(new NamedHandle(new SqlStatement(mergeSql, null, OpType.UNKNOWN), 1), null, 0);
        } finally {
            this.prepareTable(targetTable, options);
        }
        this.truncateTempTable(sourceTable);
    }

    private void truncateTempTable(TableSource tableInfo) throws Exception {
        // Only tables this instance created as temp tables are truncated. A failed TRUNCATE is
        // logged at level 1 and not thrown, so the merge that called it still completes.
        String tableName = getFullTableName(truncateTable(tableInfo, maxNameLength));
        if (tempTables != null && tempTables.contains(tableInfo.getName())) {
            try {
                execute(new NamedHandle(
                    new SqlStatement("TRUNCATE TABLE " + tableName, null, OpType.UNKNOWN), 1),
                    null, 0);
            } catch (Exception exception) {
                log(1, "Truncating table is failed, ERROR: {0}", new Object[]{StringUtil.getMessage(exception)});
            }
        }
    }

    @Override
    public void dropTable(TableSource tableName, boolean exists) throws Exception {
        // The exists flag is ignored; the private dropTable already tolerates a missing table.
        dropTable(tableName);
    }

    @Override
    public String getTemporaryKeyword(boolean options) throws Exception {
        // No keyword is returned here; createTempTable hands GLOBAL TEMPORARY to
        // DbUtils.createTable directly.
        return "";
    }

    /**
     * 如果创建了索引，重建索引。
     *
     * @param tableName 表名。
     * @param options   选项。
     */
    @Override
    public void prepareTable(TableSource tableName, CacheWriteOptions options) {
        // With cascade off, finishTable disabled nothing either, so there is nothing to restore.
        if (!options.cascade) {
            log(5, "Ignore PostWrite when DisableOracleIndexesOnInsert is set to false. ", new Object[0]);
            return;
        }
        tableName = truncateTable(tableName, maxNameLength);
        // Temp tables are skipped here just as in finishTable, so none of their indexes were ever
        // recorded.
        if (tempTables != null && tempTables.contains(tableName.getName()) && this.tempTableCreated) {
            log(5, "Ignore PostWrite when the '{0}' table is the temp table. ", new Object[]{tableName.getName()});
            return;
        }
        try {
            // Walks backwards so that remove(i) never shifts an entry that has not yet been
            // visited. This pass rebuilds the plain indexes.
            for (int i = indexes.size() - 1; i >= 0; i--) {
                ConnectionInfo sql = indexes.get(i);
                if (StringUtil.equalsIgnoreCase(sql.url, tableName.getName())) {
                    if (!StringUtil.equalsIgnoreCase("P", sql.catalog)) {
                        log(5, "Enable the '{0}' index.", new Object[]{sql.user});
                        this.execute((new NamedHandle(new SqlStatement("ALTER INDEX " + sql.user + " REBUILD", null, OpType.UNKNOWN), 1)), null, 0);
                        indexes.remove(i);
                    }
                }
            }
            // This second pass enables primary-key constraints, so key constraints come back only
            // after the other indexes have been rebuilt.
            for (int i = indexes.size() - 1; i >= 0; i--) {
                ConnectionInfo index = indexes.get(i);
                if (StringUtil.equalsIgnoreCase(index.url, tableName.getName())) {
                    if (StringUtil.equalsIgnoreCase("P", index.catalog)) {
                        log(5, "Enable the '{0}' primary key. ", new Object[]{index.password});
                        this.execute(new NamedHandle(new SqlStatement("ALTER TABLE " + getFullTableName(tableName) + " ENABLE CONSTRAINT " + index.password, null, OpType.UNKNOWN), 1), null, 0);
                        indexes.remove(i);
                    }
                }
            }
        } catch (Exception exception) {
            // An exception stops restoration at that entry and is only logged. Entries not yet
            // handled stay in indexes and are tried again on the next prepareTable call for the
            // same table name.
            log(1, "Invoking postWrite is failed, ERROR: {0}", new Object[]{StringUtil.getMessage(exception)});
        }
    }

    /**
     * 禁用表上的索引和主键。
     *
     * @param tableName 表名。
     * @param options   选项。
     */
    @Override
    public void finishTable(TableSource tableName, CacheWriteOptions options) {
        // Disabling needs both cascade and format flag 1. Without flag 1 nothing is recorded, so
        // prepareTable later finds no entries to restore.
        if (!options.cascade) {
            log(5, "Ignore preWrite when DisableOracleIndexesOnInsert is set to false. ", new Object[0]);
            return;
        }
        tableName = truncateTable(tableName, maxNameLength);
        if (tempTables != null && tempTables.contains(tableName.getName()) && this.tempTableCreated) {
            log(5, "Ignore PreWrite when the '{0}' table is the temp table. ", new Object[]{tableName.getName()});
            return;
        }
        if (options.hasFormatFlag(1)) {
            SqlParameterList params = new SqlParameterList();
            StringBuilder builder = new StringBuilder();
            // Owner and table conditions are joined with AND when both are present; with only one,
            // it stands alone after WHERE. Example: schema S and table T give WHERE i.TABLE_OWNER
            // = :TABLE_OWNER AND i.TABLE_NAME = :TABLE_NAME.
            if (!StringUtil.isEmpty(tableName.getSchema())) {
                builder.append(" i.TABLE_OWNER = :TABLE_OWNER");
                params.add(new SqlParameter("TABLE_OWNER", tableName.getSchema()));
            }
            if (!StringUtil.isEmpty(tableName.getName()) && builder.length() > 0) {
                builder.append(" AND ");
                builder.append(" i.TABLE_NAME = :TABLE_NAME");
                params.add(new SqlParameter("TABLE_NAME", tableName.getName()));
            } else if (!StringUtil.isEmpty(tableName.getName()) && builder.length() == 0) {
                builder.append(" i.TABLE_NAME = :TABLE_NAME");
                params.add(new SqlParameter("TABLE_NAME", tableName.getName()));
            }
            // The left join keeps indexes that have no matching constraint. Their constraint type
            // and name read as empty strings, and they are treated as plain indexes.
            builder.insert(0, "SELECT i.INDEX_NAME, c.CONSTRAINT_TYPE, c.CONSTRAINT_NAME FROM ALL_INDEXES i LEFT JOIN USER_CONSTRAINTS c ON i.INDEX_NAME=c.INDEX_NAME AND i.TABLE_OWNER=c.OWNER WHERE ");
            ResultSetReader resultSetReader = null;
            try {
                try {
                    resultSetReader = executeSimpleQuery(builder.toString(), params);
                    // Every row is recorded before anything is altered. An index whose ALTER later
                    // fails therefore stays listed, and prepareTable will still try to restore it.
                    while (resultSetReader.next()) {
                        ConnectionInfo sql = new ConnectionInfo();
                        sql.url = tableName.getName();
                        sql.user = resultSetReader.getStringOrDefault("INDEX_NAME", "");
                        sql.password = resultSetReader.getStringOrDefault("CONSTRAINT_NAME", "");
                        sql.catalog = resultSetReader.getStringOrDefault("CONSTRAINT_TYPE", "");
                        indexes.add(sql);
                    }
                } finally {
                    if (resultSetReader != null) {
                        resultSetReader.close();
                    }
                }
                // Every recorded entry for this table name is acted on, including entries left
                // over from earlier calls that were never restored. 'P' entries get their
                // constraint disabled; all others have their index marked UNUSABLE.
                for (int i = 0; i < indexes.size(); i++) {
                    ConnectionInfo index = indexes.get(i);
                    if (StringUtil.equalsIgnoreCase(index.url, tableName.getName())) {
                        if (StringUtil.equalsIgnoreCase("P", index.catalog)) {
                            log(5, "Disable the '{0}' primary key. ", new Object[]{index.password});
                            this.execute(new NamedHandle(new SqlStatement("ALTER TABLE " + getFullTableName(tableName) + " DISABLE CONSTRAINT " + index.password, null, OpType.UNKNOWN), 1), null, 0);
                        } else {
                            log(5, "Disable the '{0}' index.", new Object[]{index.user});
                            this.execute(new NamedHandle(new SqlStatement("ALTER INDEX " + index.user + " UNUSABLE", null, OpType.UNKNOWN), 1), null, 0);
                        }
                    }
                }
            } catch (Exception exception) {
                // The exception is logged at level 1 and swallowed, so the write that follows runs
                // with whatever was disabled up to that point.
                log(1, "Invoking preWrite is failed. ERROR: {0}", new Object[]{StringUtil.getMessage(exception)});
            }
        }
    }

    @Override
    public TableSource createTempTable(TableSource srcTable, TableSource destTable, boolean clearExistingTable, CacheWriteOptions options) throws Exception {
        // Source and destination names are unquoted, cut to maxNameLength and upper-cased; the
        // schema is only unquoted and upper-cased. The new table takes the source schema and the
        // destination name, with no catalog.
        String unQuoteTableName = unquoteIdentifier(srcTable.getName(), this.identifierCaseRules);
        unQuoteTableName = truncateName(unQuoteTableName, this.maxNameLength);
        unQuoteTableName = this.identifierCaseRules.storesUpperCase()
            ? StringUtil.toUpperCase(unQuoteTableName)
            : unQuoteTableName;

        String unQuoteSchema = unquoteIdentifier(srcTable.getSchema(), this.identifierCaseRules);

        unQuoteSchema = this.identifierCaseRules.storesUpperCase()
            ? StringUtil.toUpperCase(unQuoteSchema)
            : unQuoteSchema;

        String unQuoteCreateTableName = unquoteIdentifier(destTable.getName(), this.identifierCaseRules);
        unQuoteCreateTableName = truncateName(unQuoteCreateTableName, this.maxNameLength);

        unQuoteCreateTableName = this.identifierCaseRules.storesUpperCase()
            ? StringUtil.toUpperCase(unQuoteCreateTableName)
            : unQuoteCreateTableName;

        TableSource newTableName = TableSource.builderOf(null, unQuoteSchema, unQuoteCreateTableName).build();

        // With clearExistingTable, any old table is dropped first; a missing table is not an error
        // for the private dropTable.
        if (clearExistingTable) {
            dropTable(newTableName);
        }
        try {
            // Columns come from the source table, so the temp table copies its layout, and an
            // empty result stops creation. Any exception in this block is replaced by a new one
            // naming the temp table and carrying the cause's message.
            ColumnDescriptor[] columns = getColumns(srcTable.getSchema(), srcTable.getTable(), unQuoteTableName, (String) null);

            if (columns == null || columns.length < 1) {
                throw new Exception("Lack of the column information.");
            }
            // tempTableCreated is set only after DbUtils.createTable has returned.
            DbUtils.createTable(this, newTableName, columns, "GLOBAL TEMPORARY", "PRESERVE", options);
            this.tempTableCreated = true;
        } catch (Exception exception) {
            throw DataAccessMessages.createException(this.getDbName(), "Failed to create the temp table '{0}'. Error message: [{1}].",
                new Object[]{newTableName == null ? "" : newTableName.toPlainName(), StringUtil.getMessage(exception)});
        }

        // Registration happens only on success, because the catch block above always throws.
        // finishTable, prepareTable and truncateTempTable all consult this list.
        if (tempTables == null) {
            tempTables = new ArrayList();
        }
        tempTables.add(newTableName.getName());
        return newTableName;
    }

    /**
     * 构造SQL文本
     *
     * @param resultNode 结果集。
     * @return sql文本
     * @throws Exception 构造sql文本过程中发生异常。
     */
    @Override
    public String buildSqlText(ResultNode resultNode) throws Exception {
        String select;
        // The statement is first rewritten by a fresh query processor, then rendered under the
        // identifier case rules, and finally wrapped for paging by buildPagedSql.
        SqlStatement sqlStatement = new SqlStatement(resultNode);
        SchemaQualifyingRewriter schemaQualifyingRewriter = createQueryProcessor();
        if (schemaQualifyingRewriter != null) {
            schemaQualifyingRewriter.rewrite(sqlStatement);
        }
        SqlRenderer dialectOptions = new SqlRenderer(identifierCaseRules);
        dialectOptions.setDialect(identifierCaseRules);
        select = buildPagedSql(sqlStatement, identifierCaseRules, dialectOptions);
        return select;
    }

    /**
     * Columns at the positions in pkNameIndexes form the ON clause, every other column goes to
     * UPDATE SET, and every column is inserted. Example: names ID, NAME and AGE with key index 0
     * give ON (A.ID=B.ID), UPDATE SET A.NAME=B.NAME,A.AGE=B.AGE and INSERT (ID,NAME,AGE) VALUES
     * (B.ID,B.NAME,B.AGE). When every column is a key, the WHEN MATCHED branch is left out.
     */
    private String buildMergeSql(String tableName, String tempTableName, List<String> namesToInsertUpdate, int[] pkNameIndexes) throws Exception {
        StringBuilder srcTableBuilder = new StringBuilder();
        StringBuilder destTableBuilder = new StringBuilder();
        StringBuilder updateColumnBuilder = new StringBuilder();
        StringBuilder valuesBuilder = new StringBuilder();
        for (int i = 0; i < namesToInsertUpdate.size(); i++) {
            String columnName = namesToInsertUpdate.get(i);
            if (updateColumnBuilder.length() > 0) {
                updateColumnBuilder.append(",");
            }
            updateColumnBuilder.append(quoteIdentifier(columnName));
            boolean isPk = false;
            // Scans the key positions linearly for each column; the break stops at the first
            // match, so a repeated index adds only one condition.
            for (int col : pkNameIndexes) {
                if (col != i) {
                    continue;
                }
                isPk = true;
                if (srcTableBuilder.length() > 0) {
                    srcTableBuilder.append(" AND ");
                }
                srcTableBuilder.append("A.").append(quoteIdentifier(columnName)).append("=B.").append(quoteIdentifier(columnName));
                break;
            }
            if (!isPk) {
                if (destTableBuilder.length() > 0) {
                    destTableBuilder.append(",");
                }
                destTableBuilder.append("A.").append(quoteIdentifier(columnName)).append("=B.").append(quoteIdentifier(columnName));
            }
            if (valuesBuilder.length() > 0) {
                valuesBuilder.append(",");
            }
            valuesBuilder.append("B.").append(quoteIdentifier(columnName));
        }
        // The APPEND hint asks Oracle for a direct-path insert into the target table.
        String mergeSql = "MERGE /*+ APPEND */ INTO " + tableName + " A USING " + tempTableName + " B ON (" + srcTableBuilder.toString() + ")" + (destTableBuilder.length() > 0 ? " WHEN MATCHED THEN UPDATE SET " + destTableBuilder.toString() : "") + " WHEN NOT MATCHED THEN INSERT (" + updateColumnBuilder.toString() + ") VALUES (" + valuesBuilder.toString() + ")";
        return mergeSql;
    }

    private void dropTable(TableSource table) throws Exception {
        // Runs as one PL/SQL block: TRUNCATE, then DROP. SQLCODE -942, Oracle's "table or view
        // does not exist" error, is swallowed, so a missing table passes silently without reaching
        // the DROP. Every other error is re-raised.
        String sql = StringUtil.formatMessage("" +
            "BEGIN\n" +
            "  EXECUTE IMMEDIATE 'TRUNCATE TABLE {0}';" +
            "  EXECUTE IMMEDIATE 'DROP TABLE {0}';\n" +
            "  EXCEPTION\n" +
            "  WHEN OTHERS THEN\n" +
            "  IF SQLCODE != -942 THEN\n" +
            "    RAISE;\n" +
            "  END IF;\n" +
            "END;", new String[]{getFullTableName(table)});
        execute(new NamedHandle(new SqlStatement(sql, null, OpType.UNKNOWN), 1), new SqlParameterList(), 0);
    }

    private String aliasColumns(CloneableList<NamedTypeBase> columns, DatabaseDriver driver) throws Exception {
        // Builds the outer select list for a paged query, which can refer to inner columns only by
        // the names the inner query gives them. A NotNullCriteria anywhere in the list replaces
        // the whole list with a single NotNullCriteria.
        CloneableList aliasedColumns = new CloneableList(columns.size());

        for (NamedTypeBase column : columns) {
            if (column instanceof NotNullCriteria) {
                aliasedColumns.clear();
                aliasedColumns.add(new NotNullCriteria());
                break;
            }

            // ExpressionWrapper entries are copied as they are. Function, condition and wrapped
            // columns have no name the outer query could use, so they must carry an alias, or the
            // paged query is refused.
            if (column instanceof ExpressionWrapper) {
                aliasedColumns.add(column);
            } else if (column instanceof FunctionCallExpr || column instanceof NullableCondition || column instanceof WrappedColumn) {
                if (column.hasAlias()) {
                    aliasedColumns.add(new NamedColumn(column.getAlias()));
                } else {
                    throw new CodedException2("RealDb", "The function column or sub-query column or expression column requires an alias when the query contains a limit or offset clause");
                }
            } else if (column.hasAlias()) {
                // Plain columns are referenced by their alias when one is set, and by their name
                // otherwise.
                aliasedColumns.add(new NamedColumn(column.getAlias()));
            } else {
                aliasedColumns.add(new NamedColumn(column.getName()));
            }
        }

        return driver.getSqlFromXqbs(aliasedColumns);
    }

    private String buildPagedSql(SqlStatement sqlStatement, DatabaseInfo dialect, SqlRenderer options) throws Exception {
        // Only statements with a non-null asSelect get paging. The upper index acts as a row count
        // and the lower index as an offset.
        BoundedRowSet boundedRowSet = sqlStatement.asSelect();
        DatabaseDriver driver = DatabaseDriver.create(options);
        driver.setOptions(dialect);
        if (boundedRowSet != null) {
            // ROWNUM is numbered inside the wrapped query and exposed as ROW_NUMBER so the outer
            // WHERE can filter on it; a direct ROWNUM > n filter would return no rows.
            String paramSql = "SELECT {0} FROM ( SELECT \"SQL\".*, ROWNUM \"ROW_NUMBER\" FROM ({1}) \"SQL\" ) WHERE \"ROW_NUMBER\" {2}";
            if (boundedRowSet.getUpperIndex() > 0 && boundedRowSet.getLowerIndex() > 0) {
                // Offset plus count: lower 10 and upper 20 give ROW_NUMBER > 10 and ROW_NUMBER <=
                // 30, which is rows 11 to 30.
                String limitSql = "> " + boundedRowSet.getLowerIndex() + " and \"ROW_NUMBER\" <= " + (boundedRowSet.getUpperIndex() + boundedRowSet.getLowerIndex());
                return StringUtil.formatMessage(paramSql, new String[]{aliasColumns(boundedRowSet.getSelectList(), driver), driver.getSqlFromOtb(sqlStatement.getTree()), limitSql});
            }
            if (boundedRowSet.getUpperIndex() <= 0 && boundedRowSet.getLowerIndex() <= 0) {
                return driver.getSqlFromOtb(sqlStatement.getTree());
            }

            // Offset only: lower 10 gives ROW_NUMBER > 10, meaning every row after the tenth.
            if (boundedRowSet.getLowerIndex() > 0) {
                String limitSql = "> " + boundedRowSet.getLowerIndex();
                return StringUtil.formatMessage(paramSql, new String[]{aliasColumns(boundedRowSet.getSelectList(), driver), driver.getSqlFromOtb(sqlStatement.getTree()), limitSql});
            }

            // Count only: ROWNUM <= upper can be applied directly, so no ROW_NUMBER column is
            // added and the outer list is *. For example, upper 5 keeps the first five rows.
            if (boundedRowSet.getUpperIndex() > 0) {
                paramSql = "SELECT * FROM ( SELECT \"SQL\".* FROM ({0}) \"SQL\" ) WHERE ROWNUM {1}";
                String limitSql = "<= " + boundedRowSet.getUpperIndex();
                paramSql = StringUtil.formatMessage(paramSql, new String[]{driver.getSqlFromOtb(sqlStatement.getTree()), limitSql});
            }

            return paramSql;
        }

        return driver.getSqlFromOtb(sqlStatement.getTree());
    }

    /**
     * Schema sync used for transfers through createTransferService; it passes 1 to the base
     * constructor.
     */
    class VarcharLengthMapper extends TableSchemaSync {

        public VarcharLengthMapper(AbstractDbDataAccess dataAccess, ConnectionLogger tableInfo) {
            super(dataAccess, tableInfo, 1);
        }


        @Override
        protected int checkSizeChange(ColumnDescriptor sourceColumn, ColumnDescriptor destColumn, int option, NativeDataType destTypeForSrcType) {
            // VARCHAR or CHAR targets longer than 255 get 0 without consulting the base; all other
            // targets, including shorter character ones, use the base rule. Example: a VARCHAR of
            // length 4000 gives 0, while a VARCHAR of length 100 goes to the base.
            return destColumn.getDataType() != Types.VARCHAR && destColumn.getDataType() != Types.CHAR || destColumn.getLength() <= 255
                ? super.checkSizeChange(sourceColumn, destColumn, option, destTypeForSrcType)
                : 0;
        }
    }

    @Override
    public Object convertValue(Object oriValue, int dataType, int scale) throws Exception {
        Object newValue = null;
        // Timestamp strings are parsed by DateTime into a Java date. Booleans become 1 or 0,
        // matching the NUMBER column that createDataTypes uses for BOOLEAN. Values under the UUID
        // code 66647 become their text, with null kept as null. Any other type, or these types in
        // another form, goes to the base conversion.
        switch (dataType) {
            case Types.TIMESTAMP:
                if (oriValue instanceof String) {
                    return DateTime.parse((String) oriValue).getJavaDate();
                }
                break;
            case Types.BOOLEAN:
                if (oriValue instanceof Boolean) {
                    return ((Boolean) oriValue).booleanValue() ? 1 : 0;
                }
                break;
            case 66647:
                return oriValue == null ? null : oriValue.toString();
        }
        newValue = super.convertValue(oriValue, dataType, scale);

        return newValue;
    }

    @Override
    protected PrimaryKeyInfo readPrimaryKey(ResultSetReader reader, String catalog, String schema) throws Exception {
        // Rows from getPrimaryKeys map directly onto the key info; the catalog is the fixed single
        // name, and the catalog and schema arguments are not used.
        return new PrimaryKeyInfo(
            reader.getShort("KEY_SEQ"),
            reader.getString("PK_NAME"),
            readCatalog(reader),
            reader.getString("TABLE_SCHEM"),
            reader.getString("TABLE_NAME"),
            reader.getString("COLUMN_NAME"),
            null);
    }

    @Override
    protected ForeignKeyInfo readForeignKey(ResultSetReader reader, String catalog, String schema) throws Exception {
        // Both catalogs are the fixed single name, and DEFERRABILITY comes from the decode in
        // getForeignKeys; the delete and update rules selected there are not passed into this
        // object.
        ForeignKeyInfo foreignKeyInfo = new ForeignKeyInfo(
            reader.getShort("KEY_SEQ"),
            readCatalog(reader),
            reader.getString("PKTABLE_SCHEM"),
            reader.getString("PKTABLE_NAME"),
            reader.getString("PKCOLUMN_NAME"),
            readCatalog(reader),
            reader.getString("FKTABLE_SCHEM"),
            reader.getString("FKTABLE_NAME"),
            reader.getString("FKCOLUMN_NAME"),
            reader.getString("PK_NAME"),
            reader.getString("FK_NAME"),
            reader.getInt("DEFERRABILITY"),
            null);
        return foreignKeyInfo;
    }

    @Override
    public Integer[] createUpdateMapping(ColumnDescriptor[] srcColumns, ColumnDescriptor[] destColumns, CacheWriteOptions options) throws Exception {
        Integer[] updateIndexMapping = null;
        // Servers with a major version above 11 use the base mapping; older ones get the ordering
        // built below.
        if (getServerVersion().first > 11) {
            updateIndexMapping = super.createUpdateMapping(srcColumns, destColumns, options);
        } else {
            // There is one slot per destination column, each holding a destination index. Slots
            // left over after the lists below are filled with -1, and destination columns missing
            // from the source get no slot.
            updateIndexMapping = new Integer[destColumns.length];
            Vector updateIndexMapping2 = new Vector();
            Vector lobColumns = new Vector();
            // Format flag 4 excludes the column whose name equals options.schemaName, and further
            // down it also leaves out the long text and binary columns entirely.
            boolean includeKeys = options.hasFormatFlag(4);

            for (int i = 0; i < destColumns.length; i++) {
                ColumnDescriptor destColumn = destColumns[i];
                int mergeIndex = DbUtils.indexOfColumn(srcColumns, destColumn.getName(), options.strictMode);
                if (mergeIndex != -1) {
                    ColumnDescriptor srcColumn = srcColumns[mergeIndex];
                    boolean isMatching = true;
                    if (includeKeys && options.schemaName != null && StringUtil.equalsIgnoreCase(options.schemaName, destColumn.getName())) {
                        isMatching = false;
                    }
                    if (isMatching) {
                        // 大字段和二进制列排在普通列之后
                        if ((srcColumn.getDataType() == Types.VARCHAR || srcColumn.getDataType() == Types.CHAR)
                            && srcColumn.getLength() > 4000) {
                            lobColumns.add(Integer.valueOf(i));
                        } else if (srcColumn.getDataType() == Types.BINARY) {
                            lobColumns.add(Integer.valueOf(i));
                        } else {
                            updateIndexMapping2.add(Integer.valueOf(i));
                        }
                    }
                }
            }
            // Example: destinations ID, BODY (source VARCHAR of length 8000) and NAME, all found
            // in the source and none named as options.schemaName. With flag 4 off the result is
            // [0, 2, 1]; with flag 4 on it is [0, 2, -1].
            int pos = 0;
            for (int i = 0; i < updateIndexMapping2.size(); i++) {
                updateIndexMapping[pos] = (Integer) updateIndexMapping2.get(i);
                pos++;
            }
            if (!options.hasFormatFlag(4)) {
                for (int i = 0; i < lobColumns.size(); i++) {
                    updateIndexMapping[pos] = (Integer) lobColumns.get(i);
                    pos++;
                }
            }

            for (; pos < updateIndexMapping.length; pos++) {
                updateIndexMapping[pos] = Integer.valueOf(-1);
            }
        }

        return updateIndexMapping;
    }

    /**
     * @param metaData 结果集信息。
     * @param statement statement
     * @return ResultColumnInfo 列信息
     * @throws Exception 读取列信息时发生异常
     */
    @Override
    protected List<ResultColumnInfo> describeColumns(ResultSet metaData, ResultNode statement) throws Exception {
        ArrayList columnInfos = new ArrayList();
        // Builds one descriptor per result column. Table name and alias come from the parsed
        // statement when it has exactly one entry per result column, and from the driver
        // otherwise.
        ResultSetMetaData resultSetMetaData = metaData.getMetaData();
        int columnCount = metaData.getMetaData().getColumnCount();
        for (int i = 0; i < columnCount; i++) {
            String tableName = null;
            String tableAlias = null;
            int ordinal = i + 1;
            String catalog = null;
            try {
                // Any failure while reading the catalog name is ignored and leaves the catalog
                // null.
                catalog = resultSetMetaData.getCatalogName(ordinal);
            } catch (Throwable ignored) {
            }
            String schema = resultSetMetaData.getSchemaName(ordinal);
            if (statement != null && statement.createEntries() != null && statement.createEntries().size() == columnCount) {
                TableSource tableNode = this.getTableAt(statement, i);
                if (tableNode != null) {
                    tableName = tableNode.getName();
                    tableAlias = tableNode.getAlias();
                }
            }
            // Driver fallback: a null table name becomes the empty string, and the alias is set
            // equal to the table name.
            if (tableName == null) {
                tableName = resultSetMetaData.getTableName(ordinal) == null ? "" : resultSetMetaData.getTableName(ordinal);
                tableAlias = tableName;
            }
            String name = resultSetMetaData.getColumnLabel(ordinal);
            int displaySize = resultSetMetaData.getColumnDisplaySize(ordinal);
            int dataType = mapDataType(resultSetMetaData.getColumnType(ordinal));
            int sourceDataType = resultSetMetaData.getColumnType(ordinal);
            String columnTypeName = resultSetMetaData.getColumnTypeName(ordinal);
            // Type names uniqueidentifier or UUID report as UUID under code 66647. Every other
            // type keeps its mapped code, with -104 sized as precision + scale + 11 and -103 as
            // precision + 4; precision 2 and scale 6 give 19 for -104.
            if (!StringUtil.equalsIgnoreCase("uniqueidentifier", resultSetMetaData.getColumnTypeName(ordinal))
                && !StringUtil.equalsIgnoreCase("UUID", resultSetMetaData.getColumnTypeName(ordinal))) {
                if (sourceDataType == -104) {
                    displaySize = resultSetMetaData.getPrecision(ordinal) + resultSetMetaData.getScale(ordinal) + 11;
                } else if (sourceDataType == -103) {
                    displaySize = resultSetMetaData.getPrecision(ordinal) + 4;
                }
            } else {
                columnTypeName = "UUID";
                dataType = 66647;
            }
            // The extended list alternates keys and values: SystemDataType with the column type
            // name, then RealDbExtendDataType with withDefault's result turned into text.
            List<String> extend = new ArrayList();
            extend.add("SystemDataType");
            extend.add(columnTypeName);
            extend.add("RealDbExtendDataType");
            String varHasDefaultO = withDefault(columnTypeName, dataType) + "";
            extend.add(varHasDefaultO);
            // Nullable is true for any isNullable result other than 0, so a column whose
            // nullability is unknown counts as nullable.
            ResultColumnInfo ci = new ResultColumnInfo(
                ordinal - 1,
                catalog,
                schema,
                tableName,
                tableAlias,
                name,
                name,
                dataType,
                0,
                displaySize,
                resultSetMetaData.getPrecision(ordinal),
                resultSetMetaData.getScale(ordinal),
                false,
                false,
                false,
                resultSetMetaData.isNullable(ordinal) != 0,
                resultSetMetaData.isReadOnly(ordinal),
                false,
                resultSetMetaData.isAutoIncrement(ordinal),
                null,
                null,
                extend);
            columnInfos.add(ci);
        }
        return columnInfos;
    }

    /**
     * Reads ALL_SYNONYMS with filters only for what is given: schema and table together, schema
     * alone, table alone, or no filter at all. The catalog is only logged. A table name is cut and
     * upper-cased, while the schema is only upper-cased.
     */
    private Table[] getSynonyms(String catalog, String schema, String table) throws Exception {
        ensureConnected();
        schema = this.identifierCaseRules.storesUpperCase()
            ? StringUtil.toUpperCase(schema)
            : schema;
        if (!StringUtil.isEmpty(table)) {
            table = truncateName(table, this.maxNameLength);
            table = this.identifierCaseRules.storesUpperCase()
                ? StringUtil.toUpperCase(table)
                : table;
        }
        logMessage(StringUtil.formatMessage("Invoking getSynonyms({0}, {1})", new String[]{catalog, schema}), 5);
        SqlParameterList params = new SqlParameterList();
        StringBuilder buffer = new StringBuilder();
        buffer.append("SELECT * FROM ALL_SYNONYMS");
        if (!StringUtil.isEmpty(table) && !StringUtil.isEmpty(schema)) {
            buffer.append(" WHERE OWNER = :OWNER AND SYNONYM_NAME = :SYNONYM_NAME");
            params.add(new SqlParameter("OWNER", schema));
            params.add(new SqlParameter("SYNONYM_NAME", table));
        } else if (!StringUtil.isEmpty(schema)) {
            buffer.append(" WHERE OWNER = :OWNER");
            params.add(new SqlParameter("OWNER", schema));
        } else if (!StringUtil.isEmpty(table)) {
            buffer.append(" WHERE SYNONYM_NAME = :SYNONYM_NAME");
            params.add(new SqlParameter("SYNONYM_NAME", table));
        }
        ResultSetReader resultSetReader = executeSimpleQuery(buffer.toString(), params);
        ArrayList synonyms = new ArrayList();
        try {
            while (resultSetReader.next()) {
                String synonymName = resultSetReader.getString("SYNONYM_NAME");
                String owner = resultSetReader.getString("OWNER");
                String tableName = resultSetReader.getString("TABLE_NAME");
                String tableOwner = resultSetReader.getString("TABLE_OWNER");

                // Rows with a null TABLE_OWNER are skipped. Each kept synonym becomes a SYNONYM
                // Table under its own name and owner, carrying its target as SynonymTableName and
                // SynonymTableSchema.
                if (tableOwner != null) {
                    List props = new ArrayList(4);
                    props.add("SynonymTableName");
                    props.add(tableName);
                    props.add("SynonymTableSchema");
                    props.add(tableOwner);

                    synonyms.add(new Table(readCatalog(resultSetReader), owner, synonymName, "SYNONYM", null, null, false, props));
                }
            }
        } finally {
            // The reader is closed even when reading a row throws.
            resultSetReader.close();
        }

        return (Table[]) synonyms.toArray(new Table[synonyms.size()]);
    }

    /**
     * Resolves the name as a synonym, reads the columns of the synonym's target, then relabels
     * them so callers see them under the name they asked for.
     */
    private ColumnDescriptor[] getSynonymColumns(String catalog, String schema, String tableNameLike) throws Exception {
        ensureConnected();
        catalog = this.identifierCaseRules.storesUpperCase()
            ? StringUtil.toUpperCase(catalog)
            : catalog;
        schema = this.identifierCaseRules.storesUpperCase()
            ? StringUtil.toUpperCase(schema)
            : schema;
        tableNameLike = truncateName(tableNameLike, this.maxNameLength);
        tableNameLike = this.identifierCaseRules.storesUpperCase()
            ? StringUtil.toUpperCase(tableNameLike)
            : tableNameLike;
        ColumnDescriptor[] columns = null;
        Table table = null;
        // Only the first matching synonym is used; an empty name skips the lookup and yields an
        // empty array.
        if (!StringUtil.isEmpty(tableNameLike)) {
            Table[] synonyms = getSynonyms(catalog, schema, tableNameLike);
            if (synonyms != null && synonyms.length > 0) {
                table = synonyms[0];
            }
        }
        if (table != null) {
            String subTableName = table.getProperty("SynonymTableName");
            // If the target has no columns, getColumns falls back to a synonym lookup again, so a
            // chain of synonyms is followed one link per call.
            columns = getColumns((String) null, table.getProperty("SynonymTableSchema"), subTableName, (String) null);
        }
        ArrayList arraylist = new ArrayList();
        if (columns != null && columns.length > 0) {
            for (int i = 0; i < columns.length; i++) {
                ColumnDescriptor column = columns[i];
                // Ordinal, catalog and column name come from the target column, while schema and
                // table become the requested ones. For example, synonym S.EMP over HR.EMPLOYEES
                // reports its columns as belonging to S.EMP.
                arraylist.add(ColumnDescriptor.withNames(column, column.getOrdinal(), column.getCatalog(), schema, tableNameLike, column.getColumnName()));
            }
        }
        return (ColumnDescriptor[]) arraylist.toArray(new ColumnDescriptor[arraylist.size()]);
    }

    @Override
    protected PlanFactory createTransferService() {
        // Transfers use VarcharLengthMapper with this instance's logger.
        return new VarcharLengthMapper(this, getLogger());
    }

    /**
     * 获得数据表中字段的最大值的SQL语句。
     *
     * @param columnName 列名。
     * @param catalog    catalog参数。
     * @param schema     schema参数。
     * @param tableName  表名。
     * @return 查询表中某个字段的最大值的SQL语句。
     * @throws Exception 构造SQL语句时发生异常。
     */
    @Override
    protected String buildIdentityValueSql(String columnName, String catalog, String schema, String tableName) throws Exception {
        // Qualifies the table first, then upper-cases the whole qualified name and the column when
        // upper-case storage is on. Example: column id in s.t gives SELECT MAX("ID") AS "ID" FROM
        // followed by the upper-cased qualified name.
        tableName = getFullTableName(TableSource.builderOf(catalog, schema, tableName).build());
        tableName = this.identifierCaseRules.storesUpperCase()
            ? StringUtil.toUpperCase(tableName)
            : tableName;
        columnName = this.identifierCaseRules.storesUpperCase()
            ? StringUtil.toUpperCase(columnName)
            : columnName;
        return StringUtil.formatMessage("SELECT MAX(\"{0}\") AS \"{1}\" FROM {2}", new String[]{columnName, columnName, tableName});
    }

    @Override
    protected Vector createDataTypes() {
        // Registers the Oracle DDL used for each JDBC type code: createFormat is the column type
        // text, with {0} filled from the column length when createParams is length. Several codes
        // share one Oracle type; every numeric code below uses NUMBER, and BINARY and VARBINARY
        // both use BLOB.
        Vector dataTypes = new Vector();
        NativeDataType dataType = new NativeDataType();
        dataType.typeName = "VARCHAR2";
        dataType.typeCode = Types.VARCHAR;
        dataType.columnSize = 4000;
        dataType.createFormat = "VARCHAR2({0})";
        dataType.createParams = "length";
        dataType.jdbcTypeName = "VARCHAR";
        dataType.useSsl = false;
        dataType.autoCommit = true;
        dataType.maxScale = null;
        dataType.minScale = null;
        dataTypes.add(dataType);
        dataType = new NativeDataType();
        // CLOB follows VARCHAR2 with the same VARCHAR typeCode, but with size 2147483647 and no
        // length parameter.
        dataType.typeName = "CLOB";
        dataType.typeCode = Types.VARCHAR;
        dataType.columnSize = 2147483647;
        dataType.createFormat = "CLOB";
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
        dataType.columnSize = 255;
        dataType.createFormat = "CHAR({0})";
        dataType.createParams = "length";
        dataType.jdbcTypeName = "CHAR";
        dataType.useSsl = false;
        dataType.autoCommit = true;
        dataType.maxScale = null;
        dataType.minScale = null;
        dataTypes.add(dataType);
        dataType = new NativeDataType();
        // A second VARCHAR2 entry serves CHAR values with size 2147483647 and reports itself as
        // VARCHAR through reportedTypeCode.
        dataType.typeName = "VARCHAR2";
        dataType.reportedTypeCode = Types.VARCHAR;
        dataType.typeCode = Types.CHAR;
        dataType.columnSize = 2147483647;
        dataType.createFormat = "VARCHAR2({0})";
        dataType.createParams = "length";
        dataType.jdbcTypeName = "CHAR";
        dataType.useSsl = false;
        dataType.autoCommit = true;
        dataType.maxScale = null;
        dataType.minScale = null;
        dataTypes.add(dataType);
        dataType = new NativeDataType();
        // BOOLEAN is stored in NUMBER and reports DECIMAL, which matches the 1 and 0 that
        // convertValue writes and the INTEGER that normalizeInt substitutes.
        dataType.typeName = "NUMBER";
        dataType.reportedTypeCode = Types.DECIMAL;
        dataType.typeCode = Types.BOOLEAN;
        dataType.columnSize = 38;
        dataType.createFormat = "NUMBER";
        dataType.createParams = null;
        dataType.jdbcTypeName = "BIT";
        dataType.useSsl = true;
        dataType.autoCommit = true;
        dataType.maxScale = null;
        dataType.minScale = null;
        dataTypes.add(dataType);
        dataType = new NativeDataType();
        dataType.typeName = "BLOB";
        dataType.typeCode = Types.BINARY;
        dataType.columnSize = 2147483647;
        dataType.createFormat = "BLOB";
        dataType.createParams = null;
        dataType.jdbcTypeName = "BINARY";
        dataType.useSsl = true;
        dataType.autoCommit = true;
        dataType.maxScale = null;
        dataType.minScale = null;
        dataTypes.add(dataType);
        dataType = new NativeDataType();
        dataType.typeName = "BLOB";
        dataType.typeCode = Types.VARBINARY;
        dataType.columnSize = 2147483647;
        dataType.createFormat = "BLOB";
        dataType.createParams = null;
        dataType.jdbcTypeName = "VARBINARY";
        dataType.useSsl = true;
        dataType.autoCommit = true;
        dataType.maxScale = null;
        dataType.minScale = null;
        dataTypes.add(dataType);
        dataType = new NativeDataType();
        dataType.typeName = "NUMBER";
        dataType.typeCode = Types.BIGINT;
        dataType.columnSize = 38;
        dataType.createFormat = "NUMBER";
        dataType.createParams = null;
        dataType.jdbcTypeName = "BIGINT";
        dataType.useSsl = true;
        dataType.autoCommit = true;
        dataType.maxScale = null;
        dataType.minScale = null;
        dataTypes.add(dataType);
        dataType = new NativeDataType();
        dataType.typeName = "NUMBER";
        dataType.typeCode = Types.INTEGER;
        dataType.columnSize = 38;
        dataType.createFormat = "NUMBER";
        dataType.createParams = null;
        dataType.jdbcTypeName = "INTEGER";
        dataType.useSsl = true;
        dataType.autoCommit = true;
        dataType.maxScale = null;
        dataType.minScale = null;
        dataTypes.add(dataType);
        dataType = new NativeDataType();
        dataType.typeName = "NUMBER";
        dataType.typeCode = Types.SMALLINT;
        dataType.columnSize = 38;
        dataType.createFormat = "NUMBER";
        dataType.createParams = null;
        dataType.jdbcTypeName = "SMALLINT";
        dataType.useSsl = true;
        dataType.autoCommit = true;
        dataType.maxScale = null;
        dataType.minScale = null;
        dataTypes.add(dataType);
        dataType = new NativeDataType();
        dataType.typeName = "NUMBER";
        dataType.typeCode = Types.FLOAT;
        dataType.columnSize = 38;
        dataType.createFormat = "NUMBER";
        dataType.createParams = null;
        dataType.jdbcTypeName = "FLOAT";
        dataType.useSsl = true;
        dataType.autoCommit = true;
        dataType.maxScale = null;
        dataType.minScale = null;
        dataTypes.add(dataType);
        dataType = new NativeDataType();
        dataType.typeName = "NUMBER";
        dataType.typeCode = Types.DOUBLE;
        dataType.columnSize = 38;
        dataType.createFormat = "NUMBER";
        dataType.createParams = null;
        dataType.jdbcTypeName = "DOUBLE";
        dataType.useSsl = true;
        dataType.autoCommit = true;
        dataType.maxScale = null;
        dataType.minScale = null;
        dataTypes.add(dataType);
        dataType = new NativeDataType();
        dataType.typeName = "NUMBER";
        dataType.typeCode = Types.DECIMAL;
        dataType.columnSize = 38;
        dataType.createFormat = "NUMBER";
        dataType.createParams = null;
        dataType.jdbcTypeName = "DECIMAL";
        dataType.useSsl = true;
        dataType.autoCommit = true;
        dataType.maxScale = null;
        dataType.minScale = null;
        dataTypes.add(dataType);
        dataType = new NativeDataType();
        dataType.typeName = "DATE";
        dataType.typeCode = Types.DATE;
        dataType.columnSize = 7;
        dataType.createFormat = "DATE";
        dataType.createParams = null;
        dataType.jdbcTypeName = "DATE";
        dataType.useSsl = true;
        dataType.autoCommit = true;
        dataType.maxScale = null;
        dataType.minScale = null;
        dataTypes.add(dataType);
        dataType = new NativeDataType();
        // TIME has no separate Oracle type here and is created as TIMESTAMP, just like the
        // TIMESTAMP entry after it.
        dataType.typeName = "TIMESTAMP";
        dataType.typeCode = Types.TIME;
        dataType.columnSize = 11;
        dataType.createFormat = "TIMESTAMP";
        dataType.createParams = null;
        dataType.jdbcTypeName = "TIME";
        dataType.useSsl = true;
        dataType.autoCommit = true;
        dataType.maxScale = null;
        dataType.minScale = null;
        dataTypes.add(dataType);
        dataType = new NativeDataType();
        dataType.typeName = "TIMESTAMP";
        dataType.typeCode = Types.TIMESTAMP;
        dataType.columnSize = 11;
        dataType.createFormat = "TIMESTAMP";
        dataType.createParams = null;
        dataType.jdbcTypeName = "TIMESTAMP";
        dataType.useSsl = true;
        dataType.autoCommit = true;
        dataType.maxScale = null;
        dataType.minScale = null;
        dataTypes.add(dataType);
        dataType = new NativeDataType();
        // The UUID code 66647 is created as VARCHAR2 of 36 characters and reports VARCHAR;
        // describeColumns assigns this code to UUID-typed result columns.
        dataType.typeName = "VARCHAR2(36)";
        dataType.typeCode = 66647;
        dataType.reportedTypeCode = Types.VARCHAR;
        dataType.columnSize = 36;
        dataType.createFormat = "VARCHAR2({0})";
        dataType.createParams = null;
        dataType.jdbcTypeName = "UUID";
        dataType.useSsl = false;
        dataType.autoCommit = false;
        dataType.maxScale = null;
        dataType.minScale = null;
        dataTypes.add(dataType);
        dataType = new NativeDataType();
        dataType.typeName = "TIMESTAMP WITH TIME ZONE";
        // Code 132184 is created as TIMESTAMP WITH TIME ZONE and reports TIMESTAMP.
        dataType.typeCode = 132184;
        dataType.reportedTypeCode = Types.TIMESTAMP;
        dataType.columnSize = 11;
        dataType.createFormat = "TIMESTAMP WITH TIME ZONE";
        dataType.createParams = null;
        dataType.jdbcTypeName = "TIMESTAMP_TZ";
        dataType.useSsl = true;
        dataType.autoCommit = true;
        dataType.maxScale = null;
        dataType.minScale = null;
        dataTypes.add(dataType);
        return dataTypes;
    }

    @Override
    protected Hashtable parseOptions(String url) throws Exception {
        // Reads only what follows the first '@', as host:port/sid or host:port:sid; anything
        // before the '@' is ignored. Example: @db1:1521/ORCL and @db1:1521:ORCL both give server
        // db1, port 1521 and sid ORCL. A URL with no '@', or with '@' as its last character,
        // yields an empty table.
        checkUrlPrefix(url, urlPrefix);
        Hashtable properties = new Hashtable();
        int i = url.indexOf('@');
        if (i != -1 && i + 1 < url.length()) {
            String str = url.substring(i + 1);
            String[] subStrs = StringUtil.split(str, true, ":");
            if (subStrs.length >= 1) {
                properties.put("server", subStrs[0]);
            }
            if (subStrs.length >= 2) {
                // A slash inside the port part splits off the SID. A trailing slash, as in 1521/,
                // stores an empty sid, and a third colon part is then not used.
                int j = subStrs[1].indexOf("/");
                if (j == -1) {
                    properties.put("port", subStrs[1]);
                } else {
                    String portStr = subStrs[1].substring(0, j);
                    String sid = (j + 1) < subStrs[1].length() ? subStrs[1].substring(j + 1) : "";
                    properties.put("port", portStr);
                    properties.put("sid", sid);
                }
            }
            if (subStrs.length >= 3 && !properties.containsKey("sid")) {
                properties.put("sid", subStrs[2]);
            }
        }
        return properties;
    }

    @Override
    protected int mapDataType(int dataType) {
        // Oracle DATE values carry a time of day, so DATE maps to TIMESTAMP, as do -101 and -102.
        // -103 and -104 become VARCHAR, with their lengths adjusted in readColumnInfo and
        // describeColumns, and NUMERIC and FLOAT become DECIMAL. All other codes use the base
        // mapping.
        if (dataType == Types.DATE) {
            return Types.TIMESTAMP;
        }
        if (dataType == -101) {
            return Types.TIMESTAMP;
        }
        if (dataType == -102) {
            return Types.TIMESTAMP;
        }
        if (dataType == -103) {
            return Types.VARCHAR;
        }
        if (dataType == -104) {
            return Types.VARCHAR;
        }
        if (dataType == Types.NUMERIC) {
            return Types.DECIMAL;
        }
        if (dataType == Types.FLOAT) {
            return Types.DECIMAL;
        }
        return super.mapDataType(dataType);
    }

    /**
     * 判断是否isOracle数据库类型。
     *
     * @param connectString 数据库连接字符串。
     * @return 布尔值。{true}为Oracle库。
     */
    public static boolean isOracleDriver(String connectString) {
        // False for null or empty input; otherwise true when the string matches the label "oracle
        // database" or one of the listed Oracle JDBC driver class names.
        return !StringUtil.isEmpty(connectString) &&
            (StringUtil.equalsIgnoreCaseDefault(connectString, "oracle database") ||
                StringUtil.equalsIgnoreCaseDefault(connectString, "oracle.jdbc.OracleDriver") ||
                StringUtil.equalsIgnoreCaseDefault(connectString, "oracle.jdbc.OracleDriver") ||
                StringUtil.equalsIgnoreCaseDefault(connectString, "oracle.jdbc.driver.OracleDriver") ||
                StringUtil.equalsIgnoreCase(connectString, "oracle.jdbc.OracleDriver"));
    }

    @Override
    protected int normalizeInt(int dataType) {
        // BOOLEAN is handled as INTEGER, in line with the 1 and 0 that convertValue writes; every
        // other code passes through unchanged.
        switch (dataType) {
            case Types.BOOLEAN:
                return Types.INTEGER;
            default:
                return dataType;
        }
    }

    @Override
    protected Object readValue(ResultSet resultSet, int columnIndex, int dataType) throws Exception {
        switch (dataType) {
            case Types.TIMESTAMP:
                // Timestamps are read through getTimestampValue, honouring storeGmtDateTime; every
                // other type goes to the base reader.
                return this.getTimestampValue(resultSet, columnIndex, this.storeGmtDateTime);
            default:
                Object result = null;
                try {
                    result = super.readValue(resultSet, columnIndex, dataType);
                } catch (Exception exception) {
                    throw exception;
                }
                return result;
        }
    }

    @Override
    public DatabaseInfo getDatabaseInfo() throws Exception {
        DatabaseInfo dialectKind = super.getDatabaseInfo();
        // Identifier case flags come from options and replace what the base reported: lower-case
        // storage defaults to false and upper-case storage to true.
        dialectKind.setStoresLowerCase(StringUtil.parseBoolean(getOption("storeslowercaseidentifiers"), false));
        dialectKind.setStoresUpperCase(StringUtil.parseBoolean(getOption("storesuppercaseidentifiers"), true));
        return dialectKind;
    }
}
