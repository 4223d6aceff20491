/*
 * Adapts the generic data-access base class to a database reached through a JDBC-ODBC URL built
 * from the Driver and DBQ connection properties. Metadata calls report one fixed catalog and one
 * schema named by getDbName(), and look up tables, columns and unique-index columns by table name
 * alone. Writes go through plan, which turns off column type and size alteration and the thread
 * count before the base planner runs. Merges first copy the target's structure into an empty temp
 * table with SELECT INTO, then run one UPDATE over a RIGHT JOIN on the key columns. Value
 * conversion, type mapping and a fixed native type list control how rows are bound and read.
 */
package SelveVik;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.sql.Types;

public class AccessDatabase extends AbstractDbDataAccess {
  /**
   * Holds the one URL prefix that parseOptions strips; buildConnectionString writes the same
   * literal at the front of the URL it builds.
   */
  private static final String[] ODBC_URL_PREFIXES = new String[] { "jdbc:odbc:" };

  public AccessDatabase(final ConnectionView session) {
    super(session);
  }

  @Override
  public DataAccessCapabilities getSettings() {
    // The first call builds the capabilities object and stores it in the inherited field, and
    // later calls return that same object without rebuilding it.
    if (this.capabilities == null) {
      this.capabilities = new DataAccessCapabilities();
      this.capabilities.supportedOperations = new String[] { "CREATE", "DROP", "INSERT", "UPDATE", "DELETE", "MERGE", "BULKINSERT", "BULKUPDATE", "BULKDELETE" };
      this.capabilities.keyProperties = new String[] { "dbq" };
      this.capabilities.supportsBatch = true;
    } 
    return this.capabilities;
  }

  @Override
  public CatalogEntry[] getCatalogs() throws Exception {
    // The catalog list does not come from the connection; it is always one fixed entry, and
    // ensureConnected still runs first.
    ensureConnected();
    logMessage("Invoking getCatalogs()", 5);
    logMessage("Single Catalog:CData", 5);
    return new CatalogEntry[] { new CatalogEntry("CData", null) };
  }

  @Override
  public NameList[] getSchemas(final String catalog) throws Exception {
    ensureConnected();
    logMessage(StringUtil.formatMessage("Invoking getSchemas({0})", new String[] { catalog }), 5);
    // A null catalog or the fixed catalog name, in any letter case, yields one schema named by
    // getDbName(); any other catalog yields an empty array.
    if (catalog == null || StringUtil.equalsIgnoreCase(catalog, "CData")) {
      logMessage(StringUtil.formatMessage("Single Schema. Catalog:{0}, Schema:{1}", new String[] { "CData", getDbName() }), 5);
      return new NameList[] { new NameList("CData", getDbName(), null) };
    } 
    return new NameList[0];
  }

  @Override
  public UpdateCounts plan(final ResultRowCursor resultCursor, final TableSource sourceNode, final CacheWriteOptions options) throws Exception {
    // Every change below is made to options.copy(), and the base planner receives that object
    // rather than the options passed in.
    CacheWriteOptions options2 = options.copy();
    if (options2.hasSchemaChangeFlag(32)) {
      // Clears only the 0x20 bit, e.g. flags 0x30 & 0xFFFFFFDF = 0x10, so the 0x10 check below
      // still sees its bit.
      options2.schemaChangeFlags &= 0xFFFFFFDF;
      logTo(2, LogCategory.TRANSFER.forConnection(getUserConnectionId()), "The column type alteration is disabled.", new Object[0]);
    } 
    if (options2.hasSchemaChangeFlag(16)) {
      // Clears bit 16 the same way, e.g. a schemaChangeFlags of 0x30 becomes 0x20 after the step above
      // and then 0x00.
      options2.schemaChangeFlags &= 0xFFFFFFEF;
      logTo(2, LogCategory.TRANSFER.forConnection(getUserConnectionId()), "The column size alteration is disabled.", new Object[0]);
    } 
    // A non-zero thread count is forced to 0 and logged, because the shown message ties that mode
    // to create, drop and rename table support.
    if (options2.threadCount != 0) {
      options2.threadCount = 0;
      logTo(2, LogCategory.TRANSFER.forConnection(getUserConnectionId()), "The 'ROWS BACKUP MANAGER' is disabled, because it requires create table, drop table and rename table capabilities.", new Object[0]);
    } 
    return super.plan(resultCursor, sourceNode, options2);
  }

  @Override
  public TableSource createTempTable(final TableSource refNode, final TableSource refNode2, final boolean f, final CacheWriteOptions options) throws Exception {
    // The returned node uses normalized schema, table and name values taken from refNode2, and
    // both full names below are built from these nodes.
    String tempTableName = normalizeIdentifier(refNode2.getName());
    TableSource queryNode = TableSource.builderOf(normalizeIdentifier(refNode2.getSchema()), normalizeIdentifier(refNode2.getTable()), tempTableName).build();
    String tmpTableName = getFullTableName(queryNode);
    String tableName = getFullTableName(refNode);
    // The old temp table is dropped only when f is true and getTables finds a match; a failed drop
    // is logged at level 5 and creation still goes ahead.
    if (f && getTables(queryNode.getSchema(), queryNode.getTable(), queryNode.getName(), (String[])null).length > 0)
      try {
        String sql = StringUtil.formatMessage("DROP TABLE {0}", new String[] { tmpTableName });
        SqlStatement sS = new SqlStatement(sql, null, OpType.UNKNOWN);
        execute(new NamedHandle(sS, 1), null, 0);
      } catch (Exception ex) {
        logMessage(StringUtil.formatMessage("Dropping '{0}' table is failed. {1}", new String[] { tmpTableName, StringUtil.getMessage(ex) }), 5);
      }  
    // WHERE 1=0 matches no rows, so SELECT INTO creates a table with the source's columns but no
    // data.
    String sql2 = StringUtil.formatMessage("SELECT * INTO {0} FROM {1} WHERE 1=0;", new String[] { tmpTableName, tableName });
    SqlStatement sS2 = new SqlStatement(sql2, null, OpType.UNKNOWN);
    execute(new NamedHandle(sS2, 1), null, 0);
    return queryNode;
  }

  @Override
  public void mergeTable(final TableSource targetNode, final TableSource refNode2, final CacheWriteOptions options) throws Exception {
    // The column lookup uses the normalized node, but the table name placed in the SQL comes from
    // refNode2 as given.
    String tempTableName = normalizeIdentifier(refNode2.getName());
    TableSource queryNode = TableSource.builderOf(normalizeIdentifier(refNode2.getSchema()), normalizeIdentifier(refNode2.getTable()), tempTableName).build();
    String tempFullTableName = getFullTableName(refNode2);
    ColumnDescriptor[] cInfos = getColumns(queryNode.getSchema(), queryNode.getTable(), queryNode.getName(), (String)null);
    List<String> lst = new ArrayList();
    List<Integer> lstIndex = new ArrayList();
    // Builds the column-name list in metadata order and records the position of each column that
    // DbUtils.isKeyColumn accepts, e.g. columns [id, name] with id as key gives keys [0].
    int i = 0;
    for (int length = cInfos.length; i < length; i++) {
      ColumnDescriptor columnInfo2 = cInfos[i];
      lst.add(columnInfo2.getColumnName());
      if (DbUtils.isKeyColumn(columnInfo2, options))
        lstIndex.add(Integer.valueOf(i)); 
    } 
    int[] keys = new int[lstIndex.size()];
    for (int j = 0; j < keys.length; j++)
      keys[j] = lstIndex.get(j).intValue(); 
    // The temp table becomes alias A, the table being updated, and targetNode becomes alias B, the
    // joined source of values.
    String ms = buildUpdateJoinSql(tempFullTableName, getFullTableName(targetNode), lst, keys);
    SqlStatement sS = new SqlStatement(ms, null, OpType.UNKNOWN);
    execute(new NamedHandle(sS, 1), null, 0);
  }

  @Override
  public ColumnDescriptor[] getColumns(final String catalog, final String schema, final String table, final String columnPattern) throws Exception {
    ensureConnected();
    logMessage(StringUtil.formatMessage("Invoking getColumns({0}, {1}, {2})", new String[] { catalog, schema, table }), 2);
    // Catalog and schema are only logged; the key lookup and the metadata call below pass null for
    // both and match on table name alone.
    List<String> pkKeyNames = getPrimaryKeyNames(null, null, table);
    DatabaseMetaData info = this.connection.getMetaData();
    ResultSet rValue = info.getColumns(null, null, table, null);
    return readColumns(new ResultSetReader(rValue), pkKeyNames, catalog, schema, table);
  }

  @Override
  List<String> getPrimaryKeyNames(final String catalog, final String schema, final String table) throws Exception {
    ResultSet rColumnPk = null;
    List<String> pkKeyNames = new ArrayList<String>();
    try {
      DatabaseMetaData info = this.connection.getMetaData();
      // Asks getIndexInfo for unique indexes only (unique=true, approximate=true), so every column
      // of any unique index is collected, not only primary-key columns.
      rColumnPk = info.getIndexInfo(null, null, table, true, true);
      while (rColumnPk.next()) {
        String value = rColumnPk.getString("COLUMN_NAME");
        // Statistic rows from getIndexInfo carry a null COLUMN_NAME and are skipped.
        if (value != null)
          pkKeyNames.add(value); 
      } 
    } finally {
      // Closing is attempted even when reading fails, and a close error is swallowed so it cannot
      // hide the first exception.
      try {
        if (rColumnPk != null) {
          rColumnPk.close();
        } 
      } catch (Exception exception) {}
    } 
    return pkKeyNames;
  }

  @Override
  protected Table[] getTables(final String s, final String s2, final String table, final boolean realTable) throws Exception {
    DatabaseMetaData info = this.connection.getMetaData();
    // realTable picks between tables and views, so one call never returns both; s and s2 go only
    // to readTables.
    ResultSet value = info.getTables(null, null, table, new String[] { realTable ? "TABLE" : "VIEW" });
    return readTables(new ResultSetReader(value), s, s2, realTable);
  }

  @Override
  public String getDbName() {
    return "Access";
  }

  @Override
  protected String buildConnectionString(final HashMap<String, String> connP) throws Exception {
    StringBuffer buffer = new StringBuffer();
    String drivers = connP.get("Driver");
    if (StringUtil.isEmpty(drivers))
      throw new CodedException2("Access", "You must provide a driver to connect access."); 
    // For Driver=X and DBQ=db.mdb the result is "jdbc:odbc:Driver=X;DBQ=db.mdb;"; the map keys are
    // looked up with this exact case.
    buffer.append("jdbc:odbc:").append("Driver=").append(drivers).append(";");
    String dbq = connP.get("DBQ");
    // A missing or empty DBQ fails here, after the driver check, so a map lacking both reports
    // only the driver error.
    if (dbq == null || dbq.length() <= 0)
      throw new CodedException2("Access", "You must provide a DBQ to connect access."); 
    buffer.append("DBQ=").append(dbq).append(";");
    return buffer.toString();
  }

  @Override
  protected SqlValue createDriver(final String key, final String value, final HashMap<String, String> connectionProperties) throws Exception {
    // Only the key is used; value and the property map have no effect on the wrapper that is
    // built.
    return new TypeWrapper(key, getDatabaseInfo());
  }

  @Override
  protected SchemaQualifyingRewriter createQueryProcessor() {
    return new SchemaQualifyingRewriter(this, false, false);
  }

  @Override
  protected String readCatalog(final ResultSetReader reader) throws Exception {
    return "CData";
  }

  @Override
  protected String readSchema(final ResultSetReader reader) throws Exception {
    return getDbName();
  }

  @Override
  protected String buildIdentityValueSql(final String identityValueName, final String schema, final String table, final String catalog) throws Exception {
    // The alias placeholder {0} is filled from identityValueName.
    return StringUtil.formatMessage("SELECT @@Identity AS {0}", new String[] { identityValueName });
  }

  @Override
  protected int normalizeInt(final int type) {
    switch (type) {
    } 
    return type;
  }

  @Override
  public Object convertValue(final Object value, final int bindIndex, final int valueType) throws Exception {
    // Null passes through unchanged, and only Timestamp values get the year check before the base
    // conversion.
    if (value == null)
      return null; 
    if (value instanceof Timestamp) {
      // The calendar uses the default time zone, and clear() resets every field before the instant
      // is set, so the year depends only on the timestamp.
      Calendar calendar = Calendar.getInstance();
      calendar.clear();
      calendar.setTimeInMillis(((Timestamp)value).getTime());
      // Years before 1753 are rejected, or mapped to null when bit 1 of valueType is set
      if (calendar.get(1) < 1753) {
        // E.g. a year-1700 timestamp with valueType 3 returns null (3 & 1 = 1), but with valueType
        // 2 it throws.
        if ((valueType & 0x1) > 0)
          return null; 
        throw new SqlAnywhereException(RemotingMessages.format("Value [{0}] does not fall within the expected range,", value.toString()));
      } 
    } 
    return super.convertValue(value, bindIndex, valueType);
  }

  /**
   * Does nothing, so statements run on this connection keep whatever timeout the driver applies.
   */
  @Override
  public void setQueryTimeout(final Statement statement, final int seconds) throws Exception {}

  @Override
  public DatabaseInfo getDatabaseInfo() {
    // Builds a new object on every call; "[%s]" is the pattern used to wrap identifiers.
    return new DatabaseInfo("[%s]", "?", false, true, false, false, false);
  }

  @Override
  protected PlanFactory createTransferService() {
    return (TableSchemaSync) super.createTransferService();
  }

  @Override
  protected int mapDataType(final int type) {
    // Folds three JDBC codes into others (NUMERIC to DECIMAL, BIT to BOOLEAN, REAL to FLOAT) and
    // passes every other code to the base mapping.
    if (Types.NUMERIC == type)
      return Types.DECIMAL; 
    if (Types.BIT == type)
      return Types.BOOLEAN; 
    if (Types.REAL == type)
      return Types.FLOAT; 
    return super.mapDataType(type);
  }

  @Override
  protected Vector createDataTypes() {
    // Lists sixteen entries, and several JDBC codes share one native name: VARCHAR is 255 wide
    // while LONGTEXT is Integer.MAX_VALUE wide for the same code, and DATETIME serves DATE, TIME
    // and TIMESTAMP.
    Vector<NativeDataType> list = new Vector();
    NativeDataType dataTye = new NativeDataType();
    dataTye.typeName = "VARCHAR";
    dataTye.typeCode = Types.VARCHAR;
    dataTye.columnSize = 255;
    dataTye.createFormat = "VARCHAR";
    dataTye.createParams = null;
    dataTye.jdbcTypeName = "VARCHAR";
    dataTye.useSsl = true;
    dataTye.autoCommit = true;
    dataTye.maxScale = null;
    dataTye.minScale = null;
    list.add(dataTye);
    dataTye = new NativeDataType();
    dataTye.typeName = "LONGTEXT";
    dataTye.typeCode = Types.VARCHAR;
    dataTye.columnSize = Integer.MAX_VALUE;
    dataTye.createFormat = "LONGTEXT";
    dataTye.createParams = null;
    dataTye.jdbcTypeName = "VARCHAR";
    dataTye.useSsl = true;
    dataTye.autoCommit = true;
    dataTye.maxScale = null;
    dataTye.minScale = null;
    list.add(dataTye);
    dataTye = new NativeDataType();
    dataTye.typeName = "VARCHAR";
    dataTye.typeCode = Types.CHAR;
    dataTye.columnSize = 255;
    dataTye.createFormat = "VARCHAR";
    dataTye.createParams = null;
    dataTye.jdbcTypeName = "CHAR";
    dataTye.useSsl = true;
    dataTye.autoCommit = true;
    dataTye.maxScale = null;
    dataTye.minScale = null;
    list.add(dataTye);
    dataTye = new NativeDataType();
    dataTye.typeName = "LONGTEXT";
    // Only this entry sets reportedTypeCode, to 12, in addition to typeCode.
    dataTye.reportedTypeCode = Types.VARCHAR;
    dataTye.typeCode = Types.CHAR;
    dataTye.columnSize = Integer.MAX_VALUE;
    dataTye.createFormat = "LONGTEXT";
    dataTye.createParams = null;
    dataTye.jdbcTypeName = "CHAR";
    dataTye.useSsl = true;
    dataTye.autoCommit = true;
    dataTye.maxScale = null;
    dataTye.minScale = null;
    list.add(dataTye);
    dataTye = new NativeDataType();
    dataTye.typeName = "BIT";
    dataTye.typeCode = Types.BOOLEAN;
    dataTye.columnSize = 1;
    dataTye.createFormat = "BIT";
    dataTye.createParams = null;
    dataTye.jdbcTypeName = "BIT";
    dataTye.useSsl = true;
    dataTye.autoCommit = true;
    dataTye.maxScale = null;
    dataTye.minScale = null;
    list.add(dataTye);
    dataTye = new NativeDataType();
    dataTye.typeName = "LONGBINARY";
    dataTye.typeCode = Types.BINARY;
    dataTye.columnSize = Integer.MAX_VALUE;
    dataTye.createFormat = "LONGBINARY";
    dataTye.createParams = null;
    dataTye.jdbcTypeName = "BINARY";
    dataTye.useSsl = true;
    dataTye.autoCommit = true;
    dataTye.maxScale = null;
    dataTye.minScale = null;
    list.add(dataTye);
    dataTye = new NativeDataType();
    dataTye.typeName = "LONGBINARY";
    dataTye.typeCode = Types.VARBINARY;
    dataTye.columnSize = Integer.MAX_VALUE;
    dataTye.createFormat = "LONGBINARY";
    dataTye.createParams = null;
    dataTye.jdbcTypeName = "VARBINARY";
    dataTye.useSsl = true;
    dataTye.autoCommit = true;
    dataTye.maxScale = null;
    dataTye.minScale = null;
    list.add(dataTye);
    dataTye = new NativeDataType();
    dataTye.typeName = "LONG";
    dataTye.typeCode = Types.BIGINT;
    dataTye.columnSize = 19;
    dataTye.createFormat = "LONG";
    dataTye.createParams = null;
    dataTye.jdbcTypeName = "BIGINT";
    dataTye.useSsl = true;
    dataTye.autoCommit = true;
    dataTye.maxScale = null;
    dataTye.minScale = null;
    list.add(dataTye);
    dataTye = new NativeDataType();
    dataTye.typeName = "LONG";
    dataTye.typeCode = Types.INTEGER;
    dataTye.columnSize = 19;
    dataTye.createFormat = "LONG";
    dataTye.createParams = null;
    dataTye.jdbcTypeName = "INTEGER";
    dataTye.useSsl = true;
    dataTye.autoCommit = true;
    dataTye.maxScale = null;
    dataTye.minScale = null;
    list.add(dataTye);
    dataTye = new NativeDataType();
    dataTye.typeName = "SHORT";
    dataTye.typeCode = Types.SMALLINT;
    dataTye.columnSize = 5;
    dataTye.createFormat = "SHORT";
    dataTye.createParams = null;
    dataTye.jdbcTypeName = "SMALLINT";
    dataTye.useSsl = true;
    dataTye.autoCommit = true;
    dataTye.maxScale = null;
    dataTye.minScale = null;
    list.add(dataTye);
    dataTye = new NativeDataType();
    dataTye.typeName = "SINGLE";
    dataTye.typeCode = Types.FLOAT;
    dataTye.columnSize = 24;
    dataTye.createFormat = "SINGLE";
    dataTye.createParams = null;
    dataTye.jdbcTypeName = "FLOAT";
    dataTye.useSsl = true;
    dataTye.autoCommit = true;
    dataTye.maxScale = null;
    dataTye.minScale = null;
    list.add(dataTye);
    dataTye = new NativeDataType();
    dataTye.typeName = "DOUBLE";
    dataTye.typeCode = Types.DOUBLE;
    dataTye.columnSize = 53;
    dataTye.createFormat = "DOUBLE";
    dataTye.createParams = null;
    dataTye.jdbcTypeName = "DOUBLE";
    dataTye.useSsl = true;
    dataTye.autoCommit = true;
    dataTye.maxScale = null;
    dataTye.minScale = null;
    list.add(dataTye);
    dataTye = new NativeDataType();
    dataTye.typeName = "CURRENCY";
    dataTye.typeCode = Types.DECIMAL;
    dataTye.columnSize = 53;
    dataTye.createFormat = "CURRENCY";
    dataTye.createParams = null;
    dataTye.jdbcTypeName = "DECIMAL";
    dataTye.useSsl = true;
    dataTye.autoCommit = true;
    dataTye.maxScale = null;
    dataTye.minScale = null;
    list.add(dataTye);
    dataTye = new NativeDataType();
    dataTye.typeName = "DATETIME";
    dataTye.typeCode = Types.DATE;
    dataTye.columnSize = 8;
    dataTye.createFormat = "DATETIME";
    dataTye.createParams = null;
    dataTye.jdbcTypeName = "DATE";
    dataTye.useSsl = true;
    dataTye.autoCommit = true;
    dataTye.maxScale = null;
    dataTye.minScale = null;
    list.add(dataTye);
    dataTye = new NativeDataType();
    dataTye.typeName = "DATETIME";
    dataTye.typeCode = Types.TIME;
    dataTye.columnSize = 8;
    dataTye.createFormat = "DATETIME";
    dataTye.createParams = null;
    dataTye.jdbcTypeName = "TIME";
    dataTye.useSsl = true;
    dataTye.autoCommit = true;
    dataTye.maxScale = null;
    dataTye.minScale = null;
    list.add(dataTye);
    dataTye = new NativeDataType();
    dataTye.typeName = "DATETIME";
    dataTye.typeCode = Types.TIMESTAMP;
    dataTye.columnSize = 8;
    dataTye.createFormat = "DATETIME";
    dataTye.createParams = null;
    dataTye.jdbcTypeName = "TIMESTAMP";
    dataTye.useSsl = true;
    dataTye.autoCommit = true;
    dataTye.maxScale = null;
    dataTye.minScale = null;
    list.add(dataTye);
    return list;
  }

  @Override
  protected Hashtable parseOptions(final String connectionString) throws Exception {
    // The prefix is removed by stripPrefix before parsing, so "jdbc:odbc:Driver=X;DBQ=y;" is
    // parsed as "Driver=X;DBQ=y;".
    return ConnectionStringParser.parse(stripPrefix(connectionString, ODBC_URL_PREFIXES));
  }

  @Override
  protected Object readValue(final ResultSet resultSet, final int bindIndex, final int valueType) throws Exception {
    // TIMESTAMP columns are read through getTimestampValue with the storeGmtDateTime setting, and
    // every other type goes to the base reader.
    switch (valueType) {
      case Types.TIMESTAMP:
        return getTimestampValue(resultSet, bindIndex, this.storeGmtDateTime);
    } 
    return super.readValue(resultSet, bindIndex, valueType);
  }

  /**
   * For columns [id, name] and keys [0] this returns UPDATE tmp AS A RIGHT JOIN tgt AS B ON
   * (A.id=B.id) SET A.id=B.id,A.name=B.name, with each name passed through quoteIdentifier.
   */
  private String buildUpdateJoinSql(final String updateTable, final String joinTable, final List<String> srcColumns, final int[] keyIndexes) {
    StringBuilder fullwhere = new StringBuilder();
    StringBuilder fullset = new StringBuilder();
    StringBuilder fullcolumns = new StringBuilder();
    StringBuilder joincolumns = new StringBuilder();
    for (int i = 0; i < srcColumns.size(); i++) {
      String srcColumn = srcColumns.get(i);
      if (fullcolumns.length() > 0)
        fullcolumns.append(","); 
      fullcolumns.append(quoteIdentifier(srcColumn));
      // A column whose index appears in keyIndexes joins the ON clause with AND; every column, key
      // or not, is also added to SET.
      for (int j = 0; j < keyIndexes.length; j++) {
        if (keyIndexes[j] == i) {
          if (fullwhere.length() > 0)
            fullwhere.append(" AND "); 
          fullwhere.append("A.").append(quoteIdentifier(srcColumn)).append("=B.").append(quoteIdentifier(srcColumn));
        } 
      } 
      if (fullset.length() > 0)
        fullset.append(","); 
      fullset.append("A.").append(quoteIdentifier(srcColumn)).append("=B.").append(quoteIdentifier(srcColumn));
      if (joincolumns.length() > 0)
        joincolumns.append(","); 
      joincolumns.append("B.").append(quoteIdentifier(srcColumn));
    } 
    // With no key columns the ON clause is empty parentheses, and with no columns at all the SET
    // part is omitted.
    String selectSql = "UPDATE " + updateTable + " AS A RIGHT JOIN " + joinTable + " AS B ON (" + fullwhere
      .toString() + ")" + ((fullset
      .length() > 0) ? (" SET " + fullset
      .toString()) : "");
    return selectSql;
  }

  public static boolean isOdbcDriver(final String connDriver) {
    // Returns true only for a non-empty name equal, under equalsIgnoreCaseDefault, to one of the
    // two fixed driver names.
    return (!StringUtil.isEmpty(connDriver) && (StringUtil.equalsIgnoreCaseDefault(connDriver, "sqlite") || StringUtil.equalsIgnoreCaseDefault(connDriver, "sun.jdbc.odbc.JdbcOdbcDriver")));
  }
}
