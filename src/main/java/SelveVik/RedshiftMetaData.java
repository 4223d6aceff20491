/*
 * Adapts the generic database access layer to Redshift: it reports capabilities, folds identifier
 * case before metadata lookups, and builds Redshift-specific SQL for procedure calls, merges, temp
 * tables and identity queries. openConnection fills the shared state that later calls read:
 * catalogName for every catalog column, identifierCaseRules for case folding and quoting, and
 * bytesPerChar for parameter lengths. Most metadata methods fold catalog, schema and table names
 * to one case and then delegate to the base class or to JDBC DatabaseMetaData. Types go through
 * the native type table from createDataTypes together with mapDataType, convertValue and
 * readValue. createTempTable makes an empty copy of a table's structure, and mergeTable joins two
 * tables with a MERGE over the columns they share.
 */
package SelveVik;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class RedshiftMetaData extends AbstractDbDataAccess {
  /**
   * Set in openConnection from connection.getCatalog(), and returned by getCatalogs, the catalog
   * readers and the schema query in place of whatever catalog the driver reports.
   */
  private String catalogName;//only one catalog name.
  /**
   * Read from the "bytespercharacter" connection property in openConnection;
   * readProcedureParameterInfo divides CHAR and VARCHAR lengths by it, so the default of 1 leaves
   * those lengths unchanged.
   */
  private int bytesPerChar = 1;
  public RedshiftMetaData(ConnectionView connectionInfo) {
    super(connectionInfo);
  }
  @Override
  public DataAccessCapabilities getSettings() {
    // Starts from the base capabilities and overrides only the flags below; the result is also
    // kept in the capabilities field.
    capabilities = super.getSettings();
    capabilities.singleCatalog = false;
    capabilities.keyProperties = new String[] { "database", "server" };
    capabilities.singleSchema = false;
    capabilities.supportsProcedures = true;
    capabilities.columnsSupported = true;
    capabilities.identifierQuoting = true;
    capabilities.transactional = true;
    return capabilities;
  }
  @Override
  public CatalogEntry[] getCatalogs() throws Exception {
    // Always returns a single entry built from catalogName, whatever other databases the server
    // holds.
    ensureConnected();
    logMessage("Invoking getCatalogs()", 5);
    logMessage("Single Catalog:" + catalogName, 5);
    return new CatalogEntry[] { new CatalogEntry(catalogName, null) };
  }
  @Override
  public NameList[] getSchemas(String catalog) throws Exception {
    ensureConnected();
    // The folded name goes to readSchemas, while the query below embeds the stored catalogName;
    // under lower-case rules "Dev" becomes "dev".
    if(identifierCaseRules.isUpperCase()) {
      catalog = StringUtil.toUpperCaseIdentifier(catalog);
    } else {
      catalog = StringUtil.toLowerCaseIdentifier(catalog);
    }
    logMessage(StringUtil.formatMessage("Invoking getSchemas({0})", new String[] { catalog }), 5);
    // Lists every pg_namespace row and labels each one with catalogName as TABLE_CATALOG, since
    // the schema query itself carries no catalog column.
    return readSchemas(executeSimpleQuery("select '" + catalogName + "' as TABLE_CATALOG, nspname as TABLE_SCHEM from pg_namespace", null), catalog);
  }
  @Override
  protected Table[] getTables(String catalog, String schema, String table, boolean textOnly) throws Exception {
    // Folds all three names to the case the server stores before delegating, so lookups match
    // stored identifiers; under lower-case rules "Orders" becomes "orders".
    if(identifierCaseRules.isUpperCase()) {
      catalog = StringUtil.toUpperCaseIdentifier(catalog);
      schema = StringUtil.toUpperCaseIdentifier(schema);
      table = StringUtil.toUpperCaseIdentifier(table);
    } else {
      catalog = StringUtil.toLowerCaseIdentifier(catalog);
      schema = StringUtil.toLowerCaseIdentifier(schema);
      table = StringUtil.toLowerCaseIdentifier(table);
    }
    return super.getTables(catalog, schema, table, textOnly);
  }
  @Override
  public RoutineMetadata[] getProcedures(String catalog, String schema, String procedure) throws Exception {
    ensureConnected();
    if(identifierCaseRules.isUpperCase()) {
      catalog = StringUtil.toUpperCaseIdentifier(catalog);
      schema = StringUtil.toUpperCaseIdentifier(schema);
    } else {
      catalog = StringUtil.toLowerCaseIdentifier(catalog);
      schema = StringUtil.toLowerCaseIdentifier(schema);
    }
    logMessage(StringUtil.formatMessage("Invoking getProcedures({0}, {1})", new String[] { catalog, schema }), 5);
    // The JDBC call passes null for the catalog and the procedure pattern, so it lists every
    // procedure in the schema; the procedure name is handed to readProcedureInfo unfolded,
    // together with the folded catalog.
    return readProcedureInfo(new ResultSetReader(connection.getMetaData().getProcedures(null, schema, null)), catalog, schema, procedure);
  }
  @Override
  public ProcedureColumn[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception {
    ensureConnected();
    if(identifierCaseRules.isUpperCase()) {
      catalog = StringUtil.toUpperCaseIdentifier(catalog);
      schema = StringUtil.toUpperCaseIdentifier(schema);
      procedure = StringUtil.toUpperCaseIdentifier(procedure);
    } else {
      catalog = StringUtil.toLowerCaseIdentifier(catalog);
      schema = StringUtil.toLowerCaseIdentifier(schema);
      procedure = StringUtil.toLowerCaseIdentifier(procedure);
    }
    logMessage(StringUtil.formatMessage("Invoking getProcedureParameters({0}, {1}, {2})", new String[] { catalog, schema, procedure }), 5);
    // Catalog is null here, so only schema and procedure narrow the driver's result, and the null
    // column pattern returns every parameter of the procedure.
    return readProcedureParameters(new ResultSetReader(connection.getMetaData().getProcedureColumns(null, schema, procedure, null)), catalog, schema, procedure);
  }
  @Override
  public RoutineMetadata[] getFunctions(String catalog, String schema, String table) throws Exception {
    // Functions are not listed; this method and getFunctionParameters always return empty arrays.
    return new RoutineMetadata[] {};
  }
  @Override
  public ProcedureColumn[] getFunctionParameters(String catalog, String schema, String table) throws Exception {
    return new ProcedureColumn[] {};
  }
  @Override
  public ColumnDescriptor[] getColumns(String catalog, String schema, String table, String field) throws Exception {
    ensureConnected();
    if(identifierCaseRules.isUpperCase()) {
      catalog = StringUtil.toUpperCaseIdentifier(catalog);
      schema = StringUtil.toUpperCaseIdentifier(schema);
      table = StringUtil.toUpperCaseIdentifier(table);
    } else {
      catalog = StringUtil.toLowerCaseIdentifier(catalog);
      schema = StringUtil.toLowerCaseIdentifier(schema);
      table = StringUtil.toLowerCaseIdentifier(table);
    }
    logMessage(StringUtil.formatMessage("Invoking getColumns({0}, {1}, {2})", new String[] { catalog, schema, table }), 2);
    // The field argument is not used; null is passed, so every column of the table comes back.
    return super.getColumns(catalog, schema, table, null);
  }
  @Override
  public ColumnInfo[] getIndexes(String catalog, String schema, String procedure) throws Exception {
    // All three names are folded like table names and passed on; the third argument is handed to
    // the base method as is.
    if(identifierCaseRules.isUpperCase()) {
      catalog = StringUtil.toUpperCaseIdentifier(catalog);
      schema = StringUtil.toUpperCaseIdentifier(schema);
      procedure = StringUtil.toUpperCaseIdentifier(procedure);
    } else {
      catalog = StringUtil.toLowerCaseIdentifier(catalog);
      schema = StringUtil.toLowerCaseIdentifier(schema);
      procedure = StringUtil.toLowerCaseIdentifier(procedure);
    }
    return super.getIndexes(catalog, schema, procedure);
  }
  @Override
  public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
    ensureConnected();
    if(identifierCaseRules.isUpperCase()) {
      catalog = StringUtil.toUpperCaseIdentifier(catalog);
      schema = StringUtil.toUpperCaseIdentifier(schema);
      table = StringUtil.toUpperCaseIdentifier(table);
    } else {
      catalog = StringUtil.toLowerCaseIdentifier(catalog);
      schema = StringUtil.toLowerCaseIdentifier(schema);
      table = StringUtil.toLowerCaseIdentifier(table);
    }
    logMessage(StringUtil.formatMessage("Invoking getPrimaryKeys({0}, {1}, {2})", new String[] { catalog, schema, table }), 5);
    return super.getPrimaryKeys(catalog, schema, table);
  }
  @Override
  public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int forQuery) throws Exception {
    ensureConnected();
    if(identifierCaseRules.isUpperCase()) {
      catalog = StringUtil.toUpperCaseIdentifier(catalog);
      schema = StringUtil.toUpperCaseIdentifier(schema);
      table = StringUtil.toUpperCaseIdentifier(table);
    } else {
      catalog = StringUtil.toLowerCaseIdentifier(catalog);
      schema = StringUtil.toLowerCaseIdentifier(schema);
      table = StringUtil.toLowerCaseIdentifier(table);
    }
    // forQuery is turned into a string only for the log message; the int is passed on unchanged.
    logMessage(StringUtil.formatMessage("Invoking getForeignKeys({0}, {1}, {2}, {3})", new String[] { catalog, schema, table, forQuery + "" }), 5);
    return super.getForeignKeys(catalog, schema, table, forQuery);
  }
  @Override
  public TableSource truncateTableName(TableSource table, boolean force) {
    // The base truncation runs first, and its result is the starting point in both branches.
    TableSource entry1 = super.truncateTableName(table, force);
    // With force, the result keeps only the bare name, without schema or table qualifiers, and
    // keeps the alias only when it differs from the name; an entry named t with alias t comes back
    // with no alias.
    if(force) {
      if(entry1.hasAliasDifferentFromName()) {
        // Build the table name without the schema and original table name.
        table = TableSource.builderOf(null, null, entry1.getName()).setAlias(entry1.getAlias()).build();
      } else {
        table = TableSource.builderOf(null, null, entry1.getName()).setAlias((String)null).build();
      }
      return table;
    }
    // Without force the base result is returned unchanged.
    return entry1;
  }
  @Override
  public String getDbName() {
    return "Redshift";
  }

  @Override
  protected SqlValue createDriver(String platform, String connectionString, HashMap<String, String> info) throws Exception {
    // The platform, connection string and property arguments are ignored; the driver is always
    // loaded by its fixed class name.
    return SqlValue.createForName("cdata.jdbc.redshift.RedshiftDriver");
  }
  @Override
  public String buildSqlText(ResultNode source) throws Exception {
    String sql;
    // Only insert statements take this path; when a rewriter exists it runs over a SqlStatement
    // that wraps source, and then a PostgreSQL dialect renders source.
    if(source instanceof InsertStatement) {
      SqlStatement query = new SqlStatement(source);
      if(queryProcessor != null) {
        queryProcessor.rewrite(query);
      }
      DatabaseDriver lang = DatabaseDriver.create(new PostgreSqlDialect());
      // Gives the generated SQL the same identifier case rules that the metadata lookups use.
      lang.setOptions(identifierCaseRules);
      sql = lang.getSqlFromOtb(source);
      return sql;
    } else {
      return super.buildSqlText(source);
    }
  }
  @Override
  protected void openConnection(boolean create) throws Exception {
    // The base class opens the connection first, because the catalog lookup below needs a live
    // connection.
    super.openConnection(create);
    // catalogName is refreshed only when autoCommitLoaded is set; otherwise it keeps its earlier
    // value, and an empty catalog aborts the open.
    if(autoCommitLoaded) {
      catalogName = connection.getCatalog();
      if(StringUtil.isEmpty(catalogName)) {
        throw new CodedException2(getDbName(), "The database name is empty.");
      }
    }
    // Rebuilt on each open so changes to the case properties take effect; createIdentifierCase
    // reads the driver's dialect info.
    identifierCaseRules = createIdentifierCase();
    // A missing or unparsable property falls back to 1.
    bytesPerChar = StringUtil.parseInt(getConnectionProperty("bytespercharacter"), 1);
  }
  @Override
  public UpdateCounts plan(ResultRowCursor cursor, TableSource table, CacheWriteOptions options) throws Exception {
    // Works on a copy so that clearing flags below does not change the caller's options.
    CacheWriteOptions options1 = options.copy();
    // The two alterations are switched off only when format flag 1 is set; with schemaChangeFlags
    // 48, clearing 32 leaves 16, and clearing 16 then leaves 0.
    if(options1.hasFormatFlag(1)) {
      if(options1.hasSchemaChangeFlag(32)) {
        options1.schemaChangeFlags &= ~32;// skip the data type alteration.
        logTo(2, LogCategory.CONNECTION.format(getUserConnectionId()), "The column data type alteration is disabled.", new Object[0]);
      }
      if(options1.hasSchemaChangeFlag(16)) {
        options1.schemaChangeFlags &= ~16;// skip the column size alteration.
        logTo(2, LogCategory.CONNECTION.format(getUserConnectionId()), "The column size alteration is disabled.", new Object[0]);
      }
    }
    return super.plan(cursor, table, options1);
  }
  @Override
  public void mergeTable(TableSource target, TableSource source, CacheWriteOptions options) throws Exception {
    // The source name and its qualifiers are normalized before building full names, so the quoted
    // names in the statement match how the table was created.
    String col1 = normalizeIdentifier(source.getName()); 
    source = TableSource.builderOf(normalizeIdentifier(source.getSchema()), normalizeIdentifier(source.getTable()), col1).build();
    // t1 is the full name of target and t2 the full name of source; in the MERGE below t2 follows
    // INTO and t1 is read under alias S.
    String t1 = getFullTableName(target);
    String t2 = getFullTableName(source);
    String t22 = source.getName();
    String aliasOfT1= "S"; 
    // t22 is the folded, quoted bare name of the MERGE INTO table; it qualifies the left side of
    // every ON condition, so it must name the same table as t2.
    if(identifierCaseRules.isUpperCase()) {
      t22 = identifierCaseRules.quote(StringUtil.toUpperCaseIdentifier(t22));
    } else {
      t22 = identifierCaseRules.quote(StringUtil.toLowerCaseIdentifier(t22));
    }
    StringBuilder where = new StringBuilder();
    StringBuilder updateList = new StringBuilder();
    StringBuilder insertList = new StringBuilder();
    StringBuilder valueList = new StringBuilder();
    // Target columns are read once and used only to check which source columns also exist there.
    ColumnDescriptor[] targetColumns = getColumns(target.getSchema(), target.getTable(), target.getName(), null);
    // only the source columns that also exist in the target (aliasOfT1) are merged.
    for(ColumnDescriptor column2 : getColumns(source.getSchema(), source.getTable(), source.getName(), null)) {
      // A result of -1 means the target has no such column, and the column is left out of every
      // list.
      int col12 = DbUtils.indexOfColumn(targetColumns, column2.getColumnName(), options.strictMode);
      if(col12 != -1) {
        String col123 = column2.getColumnName();
        String col1234 = col123;
        if(identifierCaseRules.isUpperCase()) {
          col1234 = StringUtil.toUpperCaseIdentifier(col123);
        } else {
          col1234 = StringUtil.toLowerCaseIdentifier(col123);
        }
        // The same quoted name is used in the column list, the VALUES list, the ON condition and
        // the SET list.
        col1234 = identifierCaseRules.quote(col1234);
        if(insertList.length() > 0) insertList.append(",");
        if(valueList.length() > 0) valueList.append(",");
        insertList.append(col1234);
        valueList.append(aliasOfT1).append(".").append(col1234);
        // Key columns become ON conditions and the others become SET items; for source columns id
        // (key) and name, ON compares id on both sides, SET assigns name from S, and both columns
        // are inserted.
        if(DbUtils.isKeyColumn(column2, options)) {
          if(where.length() > 0) {
            where.append(" AND ");
          }
          where.append(t22).append(".").append(col1234);
          where.append("=");
          where.append(aliasOfT1).append(".").append(col1234);
        } else {
          if(updateList.length() > 0) {
            updateList.append(", ");
          }
          updateList.append(col1234).append("=").append(aliasOfT1).append(".").append(col1234);
        }
      }
    }
    // When every shared column is a key, updateList is empty and the WHEN MATCHED clause is left
    // out, so matched rows stay untouched.
    String mergeSql = "MERGE INTO " + t2 + " USING " + t1 + " AS " + aliasOfT1 + " ON " + where + (updateList.length() > 0 ? " WHEN MATCHED THEN UPDATE SET " + updateList : "") + " WHEN NOT MATCHED THEN INSERT (" + insertList + ") VALUES (" + valueList + ");";
    execute(new NamedHandle(new SqlStatement(mergeSql, null, OpType.UNKNOWN), 1), null, 0);
  }
  @Override
  public TableSource createTempTable(TableSource source, TableSource accessInfo, boolean truncate, CacheWriteOptions options) throws Exception {
    // The temp table is named only by accessInfo's name, with no schema or table qualifier.
    TableSource table = TableSource.builder(normalizeIdentifier(accessInfo.getName())).build();
    String t1 = getFullTableName(table);
    String t2 = getFullTableName(source);
    // A failed drop is only logged, so the create below is still attempted.
    if(truncate) {
      String sql = StringUtil.formatMessage("DROP TABLE IF EXISTS {0};\n", new String[] { t1 });
      try {
        execute(new NamedHandle(new SqlStatement(sql, null, OpType.UNKNOWN), 1), null, 0);
      } catch(Exception ex) {
        log(2, "Unable to drop the temp table[{0}], error: {1}", new Object[] { t1, StringUtil.getMessage(ex) });
      }
    }
    try {
      // Selecting with WHERE 1=0 copies the column structure of source without copying any rows.
      execute(new NamedHandle(new SqlStatement(StringUtil.formatMessage("CREATE LOCAL TEMP TABLE {0} AS SELECT * FROM {1} WHERE 1=0", new String[] { t1, t2 }), null, OpType.UNKNOWN), 1), null, 0);
      return table;
    } catch(Exception ex1) {
      // The create error is wrapped with the temp table name and the driver's message.
      throw DataAccessMessages.createException(getDbName(), "Failed to create the temp table \'{0}\'. Error message: [{1}].", new Object[] { table == null ? "" : table.toPlainName(), StringUtil.getMessage(ex1) });
    }
  }
  @Override
  protected String[] queryCatalogSchemaNames() throws Exception {
    // Runs two queries: sys_options names the properties that hold the catalog and the schema, and
    // sys_connection_properties then supplies their values.
    Connection conn = getConnection();
    // This local shadows the field catalogName, which this method never changes; "catalog" and
    // "schema" are the property names used when sys_options has no overriding row.
    String catalogName = "catalog";//catalogProperty
    String schemaName = "schema";//schemaProperty
    String sql = "select * from sys_options";
    Statement stat = null;
    ResultSet rs = null;
    try {
      stat = conn.createStatement();
      rs = stat.executeQuery(sql);
      // Rows are matched by Name ignoring case, and an empty Value keeps the current default.
      while(rs.next()) {
        if(StringUtil.equalsIgnoreCase(rs.getString("Name"), "CatalogProperty")) {
          catalogName = StringUtil.orDefault(rs.getString("Value"), catalogName);
        }
        if(StringUtil.equalsIgnoreCase(rs.getString("Name"), "SchemaProperty")) {
          schemaName = StringUtil.orDefault(rs.getString("Value"), schemaName);
        }
      }
    } catch(Exception ex) {
      logMessage("Failed to get the sys_options info, error message: " + StringUtil.getMessage(ex), 3);
      // The failure is logged and then rethrown, so the second query never runs.
      throw ex;
    } finally {
      // Errors while closing are only logged, so they cannot hide the result or the original
      // exception.
      try {
        if(rs != null) {
          rs.close();
        }
        if(stat != null) {
          stat.close();
        }
      } catch(Exception ex) {
        logMessage("Failed to close the result set after getting the sys_options info, error message: " + StringUtil.getMessage(ex), 3);
      }
    }
    sql = "select * from sys_connection_properties";
    String catalog = null;
    String schema = null;
    try {
      // stat and rs are reused; the first pair was already closed in the finally block above.
      stat = conn.createStatement();
      rs = stat.executeQuery(sql);
      while(rs.next()) {
        if(StringUtil.equalsIgnoreCase(rs.getString("Name"), catalogName)) {
          // catalog stays null when no row carries the catalog property.
          catalog = StringUtil.orDefault(rs.getString("Value"), null);
        } else if(StringUtil.equalsIgnoreCase(rs.getString("Name"), schemaName)) {
          // An empty schema value becomes "public"; when no schema row exists at all, schema stays
          // null.
          schema = StringUtil.orDefault(rs.getString("Value"), "public");
        }
      }
      // The array is always ordered catalog first, then schema.
      return new String[] { catalog, schema };
    } catch(Exception ex) {
      logMessage("Failed to get the sys_connection_properties info, error message: " + StringUtil.getMessage(ex), 3);
      throw ex;
    } finally {
      try {
        if(rs != null) {
          rs.close();
        }
        if(stat != null) {
          stat.close();
        }
      } catch(Exception ex) {
        logMessage("Failed to close the result set after getting the sys_connection_properties info, error message: " + StringUtil.getMessage(ex), 3);
      }
    }
  }
  @Override
  protected SchemaQualifyingRewriter createQueryProcessor() {
    // The rewriter is bound to this instance, so it can read this class's catalog and schema
    // state.
    return new SchemaQualifyingRewriter(this, true, true);
  }
  @Override
  protected String readTableCatalog(ResultSetReader reader) throws Exception {
    // The reader is ignored; every table row reports the connection's single catalog, as do the
    // two readers below.
    return catalogName;
  }
  @Override
  protected String readCatalog(ResultSetReader reader) throws Exception {
    return catalogName;
  }
  @Override
  protected String readProcedureCatalog(ResultSetReader reader) throws Exception {
    return catalogName;
  }

  @Override
  protected String buildCallSql(String procedure, SqlParameterList parameters) {
    // Text that already starts with "?" or "call", checked in lower case after trimming, is
    // treated as complete SQL and returned untouched.
    String sql = StringUtil.toLowerCaseInvariant(procedure.trim());
    if(sql.startsWith("?") || sql.startsWith("call")) {
      return procedure;
    }
    sql = "";
    if(parameters != null) {
      // Each parameter adds "?,"; a parameter whose scale is 3 instead replaces the text collected
      // so far with "? = ".
      for(int i = 0; i < parameters.size(); i++) {
        SqlParameter p = parameters.get(i);
        if(p.getScale() == 3) {
          sql = "? = ";
        } else {
          sql += "?,";
        }
      }
      // With no parameters the result carries no parentheses, so "myproc" becomes "SELECT myproc";
      // with two ordinary parameters "?,?," becomes "(?,?)", giving "SELECT myproc(?,?)".
      if(!StringUtil.isEmpty(sql)) {
        sql = "(" + sql.substring(0, sql.length() - 1) + ")";
      }
    }
    ///SELECT CallFunc2(?)
    return "SELECT " + procedure + sql;
  }

  /**
   * The override leaves the statement's timeout as the driver set it.
   */
  @Override
  public void setQueryTimeout(Statement stmt, int value) throws Exception {
    // no query timeout is applied for this driver.
  }

  @Override
  protected String buildConnectionString(HashMap<String, String> props) throws Exception {
    StringBuffer conn = new StringBuffer();

    String server = props.get("host");
    if(server != null && server.length() > 0)
      conn.append("jdbc:postgresql://").append(server).append(":");
    else
      throw new FunctionException("PostgreSQL", "You must provide a server to connect.");

    String port = props.get("port");
    if(port != null && port.length() > 0)
      conn.append(port).append("/");
    else
      throw new FunctionException("PostgreSQL", "To connect please provide a value for port.");

    String option = props.get("database");
    // The "?" is appended even without a database, so user and password stay query parameters.
    if(option != null && option.length() > 0)
      conn.append(option);
    conn.append("?");

    // The "&" follows the user even when no password follows it.
    if((option = props.get("userid")) != null && option.length() > 0)
      conn.append("user=").append(option).append("&");
    if((option = props.get("password")) != null && option.length() > 0)
      conn.append("password=").append(option);

    return conn.toString();
  }
  @Override
  protected ProcedureColumn readProcedureParameterInfo(ResultSetReader reader, String catalog, String schema, String procedure) throws Exception {
    // Reads one row of a JDBC getProcedureColumns result; schema falls back to the caller's value
    // when the row has none.
    String procedure1 = reader.getString("PROCEDURE_NAME");
    String schema1 = reader.getStringOrDefault("PROCEDURE_SCHEM", schema);
    String parameter = reader.getString("COLUMN_NAME");
    // A missing DATA_TYPE becomes -99 before mapping, and a missing LENGTH becomes 2000.
    int dt = mapDataType(reader.getIntOrDefault("DATA_TYPE", -99));
    int columnSize = reader.getIntOrDefault("LENGTH", 2000);
    int parameterType = reader.getIntOrDefault("COLUMN_TYPE", 0);
    // Integer division: a VARCHAR LENGTH of 402 with bytesPerChar 4 becomes 100 characters.
    if(dt == Types.VARCHAR || dt == Types.CHAR) {
      columnSize = columnSize / bytesPerChar;// convert the byte length to a character length.
    }
    // The display name takes the form "[catalog].[schema].[proc].[@param]"; nullability comes from
    // IS_NULLABLE, and when that does not parse it falls back to NULLABLE equal to 1.
    ProcedureColumn entry = new ProcedureColumn(reader.getInt("ORDINAL_POSITION"), StringUtil.formatMessage("[{0}].[{1}].[{2}].[@{3}]", new String[] { catalog, schema1, procedure1, parameter }), catalog, schema1, procedure1, parameter, parameterType, dt, columnSize, ColumnConverter.getAdjustedLength(dt, columnSize),
        reader.getInt("SCALE"), StringUtil.parseBooleanStrict(reader.getString("IS_NULLABLE"), (reader.getInt("NULLABLE") == 1 ? true : false)), false, getDataTypeName(dt), reader.getString("REMARKS"), null);

    return entry;
  }
  @Override
  public Object convertValue(Object value, int fromDT, int toDT) throws Exception {
    // value.equals(1) compares with an Integer, so only an Integer 1 gives true; a Long 1 or the
    // string "1" gives false.
    if(value != null && fromDT == Types.BOOLEAN && !(value instanceof Boolean)) {
      return value.equals(1);
    }
    // The custom type 66647 is the UUID entry in the type table, stored as varchar(36), and it is
    // returned as its string form. A null value is passed through.
    if(fromDT == 66647) {
      return value == null ? null : value.toString();
    }
    return super.convertValue(value, fromDT, toDT);
  }
  @Override
  protected Object readValue(ResultSet data, int idx, int ctype) throws Exception {
    Object rc;
    // TIMESTAMP values go through getTimestampValue, which respects storeGmtDateTime; every other
    // type uses the base reader.
    switch(ctype) {
      // Only Timestamp
      case Types.TIMESTAMP:
        rc = getTimestampValue(data, idx, this.storeGmtDateTime);
        break;
      default:
        rc = super.readValue(data, idx, ctype);
    }
    return rc;
  }
  /**
   * The identity value is the column's current maximum, so on an empty table MAX returns NULL;
   * identityCol serves as both the expression and the alias, and it is not quoted.
   */
  @Override
  protected String buildIdentityValueSql(String identityCol, String schema, String table, String domain) throws Exception {
    // select MAX(ID) as ID from wcg.t1
    return StringUtil.formatMessage("SELECT MAX({0}) AS {1} FROM {2}", new String[] { identityCol, identityCol, getFullTableName(TableSource.builderOf(schema, table, domain).build()) });
  }
  @Override
  protected PlanFactory createTransferService() {
    // The cast assumes the base service is a TableSchemaSync; any other type throws
    // ClassCastException.
    return (TableSchemaSync)super.createTransferService();
  }
  public DatabaseInfo createIdentifierCase() throws Exception {
    // Starts from the driver's dialect info and overrides only the two identifier-storage flags
    // from connection properties, lower case by default and upper case off by default.
    DatabaseInfo p = driver.getDialectKind().copy();
    p.setStoresLowerCaseIdentifiers(StringUtil.parseBooleanStrict(getConnectionProperty("storeslowercaseidentifiers"), true));
    p.setStoresUpperCaseIdentifiers(StringUtil.parseBooleanStrict(getConnectionProperty("storesuppercaseidentifiers"), false));
    return p;
  }
  @Override
  public String truncateIdentifier(String value, int limit, boolean[] truncated) {
    // Null or empty input is returned at once, and truncated[0] is not written in that case.
    if(StringUtil.isEmpty(value)) return value;
    
    // The limit counts UTF-8 bytes, not characters, so the cut can land inside a multi-byte
    // character.
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    int intCut = Integer.min(limit,  bytes.length);
    int cut = intCut;
    
    // truncated[0] is false when the whole encoded value fits within limit.
    truncated[0] = cut < bytes.length;
    // A set high bit means the last kept byte is a lead byte or a continuation byte of a
    // multi-byte character.
    if((bytes[cut - 1] & 0b1000_0000) != 0) {
     // The last kept byte belongs to a multi-byte character.
     
     // Move back to the lead byte of that character.
     for(; (bytes[cut - 1] & 0b0100_0000) == 0; --cut) ;
     // Continuation bytes have the form 10xxxxxx, so the loop stops right after the lead byte, and
     // this step makes cut index that lead byte.
     --cut;
     
     // Work out the length of the character from its lead byte.
     int extraBytes = 2;
     if((bytes[cut] & 0b1111_0000) == 0b1110_0000)
       extraBytes = 3;
     else if((bytes[cut] & 0b1111_1000) == 0b1111_0000)
       extraBytes = 4;
     // For "aé" (bytes 61 C3 A9) with limit 3, cut returns to 1, and 1+2 equals 3, so the text
     // stays whole; with limit 2, 1+2 does not equal 2, so cut stays 1 and only "a" is kept.
     if(cut + extraBytes == intCut) {
       // The whole character fits into the limit, so keep it.
       cut = intCut;
     }
    }
    
    // Now that all our computations are done with bytes, we convert it back to a string
    return new String(bytes, 0, cut, StandardCharsets.UTF_8);
  }
  
  @Override
  protected Vector createDataTypes() {
    // Entries are added in a fixed order, and several share a typeName; for example three entries
    // create varchar columns with different type codes.
    Vector vector = new Vector();
    NativeDataType vdt = new NativeDataType();// Variable String
    vdt.typeName = "varchar";
    vdt.typeCode = Types.VARCHAR;
    vdt.columnSize = 65535;
    vdt.createFormat = "varchar({0})";
    vdt.createParams = "length";
    vdt.jdbcTypeName = "VARCHAR";
    vdt.useSsl = false;
    vdt.autoCommit = true;
    vdt.maxScale = null;
    vdt.minScale = null;
    vdt.retries = 1;// variable string.
    vector.add(vdt);
    vdt = new NativeDataType();
    vdt.typeName = "char";
    vdt.typeCode = Types.CHAR;
    vdt.columnSize = 4096;
    vdt.createFormat = "char({0})";
    vdt.createParams = "length";
    vdt.jdbcTypeName = "CHAR";
    vdt.useSsl = false;
    vdt.autoCommit = true;
    vdt.maxScale = null;
    vdt.minScale = null;
    vdt.retries = 2;// fixed
    vector.add(vdt);
    // This entry carries type code CHAR but creates varchar({0}) columns up to 65535 and reports
    // VARCHAR.
    vdt = new NativeDataType();
    vdt.typeName = "varchar";
    vdt.reportedTypeCode = Types.VARCHAR;
    vdt.typeCode = Types.CHAR;
    vdt.columnSize = 65535;
    vdt.createFormat = "varchar({0})";
    vdt.createParams = "length";
    vdt.jdbcTypeName = "CHAR";
    vdt.useSsl = false;
    vdt.autoCommit = true;
    vdt.maxScale = null;
    vdt.minScale = null;
    vdt.retries = 1;// variable string.
    vector.add(vdt);// Bool
    vdt = new NativeDataType();
    vdt.typeName = "boolean";
    vdt.typeCode = Types.BOOLEAN;
    vdt.columnSize = 5;
    vdt.createFormat = "boolean";
    vdt.createParams = null;
    vdt.jdbcTypeName = "BIT";
    vdt.useSsl = true;
    vdt.autoCommit = true;
    vdt.maxScale = null;
    vdt.minScale = null;
    vdt.retries = 2;
    vector.add(vdt);// Binary
    vdt = new NativeDataType();
    vdt.typeName = "VARBYTE";
    vdt.typeCode = Types.BINARY;
    vdt.columnSize = 0x1000000;// 16777216
    vdt.createFormat = "VARBYTE({0})";
    vdt.createParams = "length";
    vdt.jdbcTypeName = "BINARY";
    vdt.useSsl = false;
    vdt.autoCommit = true;
    vdt.maxScale = null;
    vdt.minScale = null;
    vdt.retries = 2;// fixed length.
    vector.add(vdt);
    vdt = new NativeDataType();
    vdt.typeName = "VARBYTE";
    vdt.typeCode = Types.VARBINARY;
    vdt.columnSize = 0x1000000;
    vdt.createFormat = "VARBYTE({0})";
    vdt.createParams = "length";
    vdt.jdbcTypeName = "VARBINARY";
    vdt.useSsl = false;
    vdt.autoCommit = true;
    vdt.maxScale = null;
    vdt.minScale = null;
    vdt.retries = 2;// variable length.
    vector.add(vdt);// Integer (BigInteger, Integer, SmallInteger)
    vdt = new NativeDataType();
    vdt.typeName = "bigint";
    vdt.typeCode = Types.BIGINT;
    vdt.columnSize = 19;
    vdt.createFormat = "bigint";
    vdt.createParams = null;
    vdt.jdbcTypeName = "BIGINT";
    vdt.useSsl = true;
    vdt.autoCommit = true;
    vdt.maxScale = null;
    vdt.minScale = null;
    vdt.retries = 2;
    vector.add(vdt);
    vdt = new NativeDataType();
    vdt.typeName = "integer";
    vdt.typeCode = Types.INTEGER;
    vdt.columnSize = 10;
    vdt.createFormat = "integer";
    vdt.createParams = null;
    vdt.jdbcTypeName = "INTEGER";
    vdt.useSsl = true;
    vdt.autoCommit = true;
    vdt.maxScale = null;
    vdt.minScale = null;
    vdt.retries = 2;
    vector.add(vdt);
    vdt = new NativeDataType();
    vdt.typeName = "smallint";
    vdt.typeCode = Types.SMALLINT;
    vdt.columnSize = 5;
    vdt.createFormat = "smallint";
    vdt.createParams = null;
    vdt.jdbcTypeName = "SMALLINT";
    vdt.useSsl = true;
    vdt.autoCommit = true;
    vdt.maxScale = null;
    vdt.minScale = null;
    vdt.retries = 2;
    vector.add(vdt);// Float
    vdt = new NativeDataType();
    vdt.typeName = "float";
    vdt.typeCode = Types.FLOAT;
    vdt.columnSize = 24;
    vdt.createFormat = "float({0})";
    vdt.createParams = "precision";
    vdt.jdbcTypeName = "FLOAT";
    vdt.useSsl = true;
    vdt.autoCommit = true;
    vdt.maxScale = null;
    vdt.minScale = null;
    vdt.retries = 2;
    vector.add(vdt);
    // DOUBLE, which mapDataType also produces for REAL, is created as plain float with no
    // precision argument.
    vdt = new NativeDataType();
    vdt.typeName = "float";
    vdt.typeCode = Types.DOUBLE;
    vdt.columnSize = 53;
    vdt.createFormat = "float";
    vdt.createParams = null;
    vdt.jdbcTypeName = "DOUBLE";
    vdt.useSsl = true;
    vdt.autoCommit = true;
    vdt.maxScale = null;
    vdt.minScale = null;
    vdt.retries = 2;
    vector.add(vdt);// Decimal
    vdt = new NativeDataType();
    vdt.typeName = "decimal";
    vdt.typeCode = Types.DECIMAL;
    // Precision goes up to 38, and scale is kept between "0" and "37", held as strings.
    vdt.columnSize= 38;//max precision.
    vdt.createFormat = "decimal({0}, {1})";
    vdt.createParams = "precision, scale";
    vdt.jdbcTypeName = "DECIMAL";
    vdt.useSsl = true;
    vdt.autoCommit = false;
    vdt.maxScale = "37";
    vdt.minScale = "0";
    vdt.retries = 2;
    vector.add(vdt);// Date
    vdt = new NativeDataType();
    vdt.typeName = "date";
    vdt.typeCode = Types.DATE;
    vdt.columnSize = 3;
    vdt.createFormat = "date";
    vdt.createParams = null;
    vdt.jdbcTypeName = "DATE";
    vdt.useSsl = true;
    vdt.autoCommit = true;
    vdt.maxScale = null;
    vdt.minScale = null;
    vdt.retries = 2;
    vector.add(vdt);
    vdt = new NativeDataType();
    vdt.typeName = "time";
    vdt.typeCode = Types.TIME;
    vdt.columnSize= 6;
    vdt.createFormat = "time";
    vdt.createParams = null;
    vdt.jdbcTypeName = "TIME";
    vdt.useSsl = true;
    vdt.autoCommit = true;
    vdt.maxScale = null;
    vdt.minScale = null;
    vdt.retries = 2;
    vector.add(vdt);// Timestamp
    vdt = new NativeDataType();
    vdt.typeName = "timestamp";
    vdt.typeCode = Types.TIMESTAMP;
    vdt.columnSize = 8;
    vdt.createFormat = "timestamp";
    vdt.createParams = null;
    vdt.jdbcTypeName = "TIMESTAMP";
    vdt.useSsl = true;
    vdt.autoCommit = true;
    vdt.maxScale = null;
    vdt.minScale = null;
    vdt.retries = 2;// GUID
    vector.add(vdt);
    vdt = new NativeDataType();
    vdt.typeName = "varchar(36)";//UUID stored as varchar(36)
    // convertValue turns values of this type code into their string form.
    vdt.typeCode = 66647;
    vdt.reportedTypeCode = Types.VARCHAR;
    vdt.columnSize = 36;
    vdt.createFormat = "varchar({0})";
    vdt.createParams = null;
    vdt.jdbcTypeName = "UUID";
    vdt.useSsl = false;
    vdt.autoCommit = false;
    vdt.maxScale = null;
    vdt.minScale = null;
    vdt.retries = 2;// fixed string
    vector.add(vdt);// Timestamp with time zone
    vdt = new NativeDataType();
    vdt.typeName = "timestamptz";
    // The timestamptz entry uses its own type code, while reportedTypeCode maps it back to a TIMESTAMP.
    vdt.typeCode = 132184;
    vdt.reportedTypeCode = Types.TIMESTAMP;
    vdt.columnSize = 8;
    vdt.createFormat = "timestamptz";
    vdt.createParams = null;
    vdt.jdbcTypeName = "TIMESTAMP_TZ";
    vdt.useSsl = true;
    vdt.autoCommit = true;
    vdt.maxScale = null;
    vdt.minScale = null;
    vdt.retries = 2;
    vector.add(vdt);
    return vector;
  }
  @Override
  protected int mapDataType(int dataType) {// from redshift type
    // REAL is widened to DOUBLE, so REAL columns and parameters use the float DOUBLE entry; every
    // other code follows the base mapping.
    switch(dataType) {
      case Types.REAL:
          return Types.DOUBLE;
    }
    return super.mapDataType(dataType);// uses the default mapping.
  }
  @Override
  protected Hashtable parseOptions(String connectionString) throws Exception {
    // Connection strings are parsed by the shared parser with no Redshift-specific handling.
    return ConnectionStringParser.parseConnectionString(connectionString);
  }
  public static boolean isRedshiftDriver(String driverName) {
    // Null or empty names give false; otherwise the name must match "redshift" or the driver class
    // name under equalsIgnoreCaseDefault.
    return !StringUtil.isEmpty(driverName) && (StringUtil.equalsIgnoreCaseDefault(driverName, "redshift") || StringUtil.equalsIgnoreCaseDefault(driverName, "cdata.jdbc.redshift.RedshiftDriver"));
  }
}
