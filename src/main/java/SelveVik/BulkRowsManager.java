/*
 * Manages bulk-row tables named by a TableSource. Every operation first calls resolveTable, which
 * strips a trailing "#TEMP" or "#CACHE" suffix and picks the backing ProviderConnection. When that
 * connection is a caching one, rows are read, written, cleared or dropped through its
 * ColumnIndexMap entries directly. Otherwise the class builds SQL text (SELECT, INSERT, DELETE,
 * CREATE TABLE, DROP TABLE) with square-bracket-quoted names and runs it through prepareStatement
 * and fetchRows, closing the cursor and resetting the handle in a finally block. The
 * LastResultInfo column list is built on the first getResultColumns call and kept in the columns
 * field.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.sql.Types;

/**
 * Handles storage of bulk data rows in virtual tables.
 */
public class BulkRowsManager {

  /**
   * Qualified name of the table holding LastResultInfo
   */
  public static TableSource LAST_RESULT_INFO_TABLE = TableSource.builder("LastResultInfo").build();

  /**
   * Supplies everything the operations need: sessions, the cache manager's store, the logger,
   * connection properties, the item provider and the date formats used when binding insert
   * parameters.
   */
  private CacheConnectionBase connection;
  public BulkRowsManager(CacheConnectionBase connection){this.connection=connection;}

  /**
   * Empty, so no other method here depends on it having been called.
   */
  public void init() {

  }

  /**
   * Result of resolveTable: the backend connection to run against and the reference rebuilt with
   * the suffix-stripped name, plus that reference's plain name.
   */
  class ResolvedTable {
    public final ProviderConnection table;
    public final TableSource tableRef;
    public final String tableName;

    public ResolvedTable(ProviderConnection table, TableSource tableRef, String tableName) {
      this.table = table;
      this.tableRef = tableRef;
      this.tableName = tableName;
    }

  }


  /**
   * Resolves the reference, for example "Orders#CACHE" to a newly opened session and the name
   * "Orders", "Orders#TEMP" to the cache manager's store and "Orders", and "Orders#X" to the store
   * with the name left as "Orders#X"; it never returns null.
   */
  private ResolvedTable resolveTable(TableSource tableRef) throws Exception {
    String name = tableRef.getName();
    // Only the last '#' separates the suffix, so "a#b#CACHE" resolves to the name "a#b".
    int idx = name.lastIndexOf("#");
    ProviderConnection table = null;
    if (idx > -1) {
      String suffix = name.substring(idx + 1);
      if (StringUtil.equalsIgnoreCaseDefault(suffix, "TEMP")) {
        name = name.substring(0, idx);
      } else if (StringUtil.equalsIgnoreCase(suffix, "CACHE")) {
        // Each CACHE resolution opens its own session rather than reusing the shared store.
        table = this.connection.openSession(false);
        name = name.substring(0, idx);
      }
    }
    if (table == null) {
      table = connection.getCacheManager().getStore();
    }
    // Keeps the schema and table parts of the original reference and swaps in the stripped name,
    // so later lookups and generated SQL never see the suffix.
    TableSource ref2 = TableSource.builderOf(tableRef.getSchema(), tableRef.getTable(), name).build();
    String cachedTableName = ref2.toPlainName();
    return new ResolvedTable(table, ref2, cachedTableName);
  }

  /**
   * Gets columns in the LastResultInfo table as a List
   */
  public List<ColumnDescriptor> getResultColumns() {
    // Builds the list only once; later calls return the same list even if the item provider or the
    // connection property has changed since.
    if (columns == null) {
      // The five fixed columns, Success through AffectedRows at ordinals 0 to 4, always come
      // first, and user-defined columns are appended after them.
      columns = new ArrayList<ColumnDescriptor>();
      // add static columns
      columns.add(new ColumnDescriptor(0, null, null, "LastResultInfo", "Success", Types.BOOLEAN, 1, 1, 0, false, false, false, true, false, false, false, null, null, null));
      columns.add(new ColumnDescriptor(1, null, null, "LastResultInfo", "ErrorStatusCode", Types.VARCHAR, 10, 10, 0, false, false, false, true, false, false, false, null, null, null));
      columns.add(new ColumnDescriptor(2, null, null, "LastResultInfo", "ErrorMessage", Types.VARCHAR, 2000, 2000, 0, false, false, false, true, false, false, false, null, null, null));
      columns.add(new ColumnDescriptor(3, null, null, "LastResultInfo", "ErrorDescription", Types.VARCHAR, 2000, 2000, 0, false, false, false, true, false, false, false, null, null, null));
      columns.add(new ColumnDescriptor(4, null, null, "LastResultInfo", "AffectedRows", Types.INTEGER, 10, 11, 0, false, false, false, true, false, false, false, null, null, null));
      //add user defined columns
      ItemProvider itemLoader = connection.getItemProvider();
      // An item provider takes precedence; when one is present the connection property is never
      // read, even if the provider returns null.
      if (itemLoader != null) {
        // Uses a custom item loader
        ColumnDescriptor[] cols = itemLoader.getItems();
        if (cols != null) {
          for (int i = 0; i < cols.length; i++) {
            columns.add(cols[i]);
          }
        }
      } else {
        // Uses a static column seed from connection properties
        Object cols = connection.getProperty(DriverProperty.ExternalBulkInfoColumns);
        // The property may hold descriptors or plain names; each name becomes a VARCHAR(255)
        // column, and a value of any other type, or null, adds nothing.
        if (cols instanceof ColumnDescriptor[]) {
          ColumnDescriptor[] sColumns = (ColumnDescriptor[]) cols;
          for (int i = 0; i < sColumns.length; i++) {
            columns.add(sColumns[i]);
          }
        } else if (cols instanceof String[]) {
          String[] colNames = (String[]) cols;
          for (int i = 0; i < colNames.length; i++) {
            columns.add(new ColumnDescriptor(colNames[i], Types.VARCHAR, 255));
          }
        }
      }
    }
    return columns;
  }

  /**
   * Null until getResultColumns first runs; assigning it directly changes what getResultColumns
   * returns, because the list is only built while this is null.
   */
  public List<ColumnDescriptor> columns;

  /**
   * Gets table by name.
   */
  public ProviderConnection getTable(String name) throws Exception {
    return getTableInfo(TableSource.builder(name).build());
  }

  /**
   * Gets table by qualified table name.
   */
  public ProviderConnection getTableInfo(TableSource tableRef) throws Exception {
    // Returns the backend connection for the reference, not proof that the table exists.
    ResolvedTable resolvedTable = resolveTable(tableRef);
    if (resolvedTable != null) {
      return resolvedTable.table;
    }
    return null;
  }

  /**
   * Prepares a statement selecting all rows from a virtual table.
   *
   * @param tableRef Qualified name of the virtual table.
   * @return Prepared statement selecting all rows in the given virtual table.
   */
  public StatementHandle selectAllRows(TableSource tableRef) throws Exception {
    connection.getLogger().logMessage(3, Messages.LOG_TAG, "Query data from BulkRows table:" + tableRef.toPlainName());
    ResolvedTable resolvedTable = resolveTable(tableRef);

    StringBuilder sba = new StringBuilder();
    // The quoted name comes from the resolved reference, so the generated SQL never contains the
    // "#TEMP" or "#CACHE" suffix.
    sba.append("SELECT * FROM ").append(quoteTableName(resolvedTable));
    NamedHandle ph = new NamedHandle(SqlStatement.parse(sba.toString()), 1);
    return resolvedTable.table.prepareStatement(ph);
  }

  /**
   * Selects all rows from a virtual table.
   */
  public ResultRow[] selectAllRowsByName(String tableName) throws Exception {
    return fetchRows(TableSource.builder(tableName).build());
  }


  public ResultRow[] fetchRows(TableSource tableRef) throws Exception {
    ResolvedTable resolvedTable = resolveTable(tableRef);
    connection.getLogger().logMessage(3, Messages.LOG_TAG, "Query data from BulkRows table:" + tableRef.toPlainName());

    // The cast throws ClassCastException when the name does not resolve to a CachingConnection
    // context.
    CachingConnection cacheConn = (CachingConnection) resolvedTable.table;
    // Rows come straight from the cache, with no SQL involved.
    ResultRow[] rowList = cacheConn.getRowsForTable(resolvedTable.tableRef);
    return rowList;
  }

  /**
   * Opens a cursor over all rows of a virtual table.
   */
  public FieldSource openRowsCursor(TableSource tableRef) throws Exception {
    ResolvedTable resolvedTable = resolveTable(tableRef);
    // A caching backend is read through a RecordLookup over its entry; any other backend runs
    // SELECT * and wraps the statement and cursor, which this method leaves open, in the returned
    // NameIndex.
    if (resolvedTable.table instanceof CachingConnection) {
      connection.getLogger().logMessage(3, Messages.LOG_TAG, "Query data from BulkRows table:" + tableRef.toPlainName());
      CachingConnection cacheConn = (CachingConnection) resolvedTable.table;
      return new RecordLookup(cacheConn.create(resolvedTable.tableRef));
    }
    connection.getLogger().logMessage(3, Messages.LOG_TAG, "Query data from BulkRows table:" + tableRef.toPlainName());
    StatementHandle stmtPack = resolvedTable.table.prepareStatement(new NamedHandle(SqlStatement.parse("SELECT * FROM " + quoteTableName(resolvedTable)), 1));
    ResultRowCursor rsi = resolvedTable.table.fetchRows(stmtPack, null, 0);
    return new NameIndex(stmtPack, rsi);
  }

  /**
   * Stores the given row data in the given virtual table.
   *
   * @param tableRef Qualified name of the virtual table.
   * @param rows     Collection containing the row values.
   */
  @SuppressWarnings("rawtypes")
  public void updateRows(TableSource tableRef, Vector rows) throws Exception {
    ResolvedTable resolvedTable = resolveTable(tableRef);
    // Only BlockCreator backends can take a row collection; any other backend fails with "Feature
    // is not supported", and a null entry from create is reported as a missing table.
    if (resolvedTable.table instanceof BlockCreator) {
      BlockCreator cacheConn = (BlockCreator) resolvedTable.table;
      ColumnIndexMap cache = cacheConn.create(resolvedTable.tableRef);
      if (cache == null) {
        throw ErrorBuilder.create(ErrorCategory.BULK, "The table [{0}] does not exist.", new Object[]{tableRef.getName()});
      }
      // store the row data
      cache.compile(rows);
      return;
    }

    throw ErrorBuilder.create(ErrorCategory.BULK, "Feature is not supported.");

  }

  public void insertRows(TableSource tableRef, ResultRow orm) throws Exception {
    connection.getLogger().logMessage(3, Messages.LOG_TAG, "Insert data to BulkRows table:" + tableRef.toPlainName());
    ResolvedTable resolvedTable = resolveTable(tableRef);

    // Caching backends store the row in memory and skip the SQL path below.
    if (resolvedTable.table instanceof CachingConnection) {
      insertIntoCachedTable(resolvedTable, orm);
      return;
    }

    ColumnDescriptor[] colInfoPack = null;
    try {
      // The column list drives the INSERT; a lookup failure is rethrown as a BULK error, and an
      // empty result is treated as a missing table.
      colInfoPack = resolvedTable.table.getColumns(resolvedTable.tableRef.getSchema(), resolvedTable.tableRef.getTable(), resolvedTable.tableRef.getName(), (String) null);
    } catch (Exception e) {
      throw ErrorBuilder.wrap(e, ErrorCategory.BULK);
    }
    if (colInfoPack == null || colInfoPack.length <= 0) {
      throw ErrorBuilder.create(ErrorCategory.BULK, "Unable to retrieve columns for table [{0}].", new Object[]{resolvedTable.tableRef.toPlainName()});
    }
    StringBuilder sbn = new StringBuilder();
    StringBuilder sbv = new StringBuilder();
    SqlParameterList parms = new SqlParameterList();
    // Each column adds a bracketed name and a placeholder numbered by the parameter count so far,
    // so columns Id and Flag give "INSERT INTO [t] ([Id], [Flag]) VALUES (@0, @1)".
    for (ColumnDescriptor col : colInfoPack) {
      if (sbn.length() > 0) {
        sbn.append(", ");
        sbv.append(", ");
      }
      String colName = col.getColumnName();
      sbn.append("[" + colName + "]");
      String parmName = parms.size() + "";
      sbv.append("@" + parmName);
      int type = col.getDataType();
      // convert the value to the column type
      Object value = convertValue(orm.getValue(colName), type, 0);
      parms.add(new SqlParameter(parmName, col.getDataType(), value));
    }
    SqlStatement stmt = SqlStatement.parse("INSERT INTO " + quoteTableName(resolvedTable) + " (" + sbn.toString() + ") VALUES (" + sbv.toString() + ")");

    StatementHandle pSubPack = null;
    ResultRowCursor rsi = null;
    try {
      // bind named parameters
      ParameterBinder.bind(stmt, parms, connection.getDateFormats());
      pSubPack = resolvedTable.table.prepareStatement(new NamedHandle(stmt, 1));
      rsi = resolvedTable.table.fetchRows(pSubPack, parms, -100);
    } catch (Exception e) {
      // The failure is logged and then rethrown, while the finally block still closes the cursor
      // and resets the handle.
      connection.getLogger().logMessage(3, Messages.LOG_TAG, CodedException.messageOf(e));
      throw e;
    } finally {
      if (rsi != null) {
        rsi.close();
      }
      if (pSubPack != null) {
        pSubPack.reset();
      }
    }
  }

  /**
   * Removes all rows from a virtual table.
   *
   * @param tableRef Qualified table name
   */
  public void deleteRows(TableSource tableRef) throws Exception {
    connection.getLogger().logMessage(3, Messages.LOG_TAG, "Clear data from BulkRows table:" + tableRef.toPlainName());
    ResolvedTable resolvedTable = resolveTable(tableRef);

    // Caching backends only clear the entries of an existing entry; a missing entry is a no-op.
    if (resolvedTable.table instanceof CachingConnection) {
      CachingConnection conn = (CachingConnection) resolvedTable.table;
      // get the cached table
      ColumnIndexMap cache = conn.getEntry(resolvedTable.tableRef, false);
      if (cache != null) {
        cache.clearEntries();
      }
      return;
    }
    StatementHandle NamedHandle = null;
    String queryStr = "DELETE FROM " + quoteTableName(resolvedTable);
    ResultRowCursor rsi = null;
    try {
      NamedHandle = resolvedTable.table.prepareStatement(new NamedHandle(SqlStatement.parse(queryStr), 1));
      // Because failures here are not rethrown, a caller cannot tell a missing table from a
      // successful delete.
      rsi = resolvedTable.table.fetchRows(NamedHandle, null, 0);
    } catch (Exception e) {
      // failures are only logged
      connection.getLogger().logMessage(3, Messages.LOG_TAG, CodedException.messageOf(e));
    } finally {
      if (rsi != null) {
        rsi.close();
      }
      if (NamedHandle != null) {
        NamedHandle.reset();
      }
    }
  }

  /**
   * Creates a virtual table.
   *
   * @param name Name of the virtual table.
   * @param cols Array containing metadata for columns in the virtual table.
   */
  public void createTableByName(String name, ColumnDescriptor[] cols) throws Exception {
    createTable(TableSource.builder(name).build(), cols);
  }

  /**
   * Creates a virtual table.
   *
   * @param tableRef Qualified name of the virtual table.
   * @param cols     Array containing metadata for columns in the virtual table.
   */
  public void createTable(TableSource tableRef, ColumnDescriptor[] cols) throws Exception {
    connection.getLogger().logMessage(3, Messages.LOG_TAG, "Create BulkRows table:" + tableRef.toPlainName());
    ResolvedTable resolvedTable = resolveTable(tableRef);
    // An existing table is left unchanged, even if its columns differ from cols.
    if (TableUtils.tableExists(resolvedTable.table, resolvedTable.tableRef)) {
      // table already exists
      return;
    }

    CreateTableStatement _ctc = new CreateTableStatement(null);
    _ctc.setTable(resolvedTable.tableRef);
    // fill in columns
    CloneableList list = new CloneableList();
    for (ColumnDescriptor info : cols) {
      DdlColumnDefinition spec = new DdlColumnDefinition();
      spec.name = info.getColumnName();
      // The JDBC type code from the descriptor is turned into the SQL type name written in the
      // DDL.
      spec.sqlType = SqlTypes.toSqlTypeName(info.getDataType());
      // The column spec carries decimal digits in length and nullability in scale, both as
      // strings.
      spec.length = info.getColumnSize() + "";
      spec.scale = info.getScale() + "";
      list.add(spec);
    }
    _ctc.setColumns(list);
    // The DDL text comes from the default driver's rendering of the statement object and is then
    // parsed back into a SqlStatement for execution.
    SqlStatement stmt = SqlStatement.parse(DatabaseDriver.createDefault().toSql(_ctc));

    StatementHandle NamedHandle = null;

    ResultRowCursor rsi = null;
    try {
      NamedHandle = resolvedTable.table.prepareStatement(new NamedHandle(stmt, 1));
      rsi = resolvedTable.table.fetchRows(NamedHandle, null, 0);
    } catch (Exception e) {
      connection.getLogger().logMessage(3, Messages.LOG_TAG, CodedException.messageOf(e));
      throw e;
    } finally {
      if (rsi != null) {
        rsi.close();
      }
      if (NamedHandle != null) {
        NamedHandle.reset();
      }
    }
  }

  /**
   * Create the LastResultInfo table with default columns.
   */
  public void createResultsTable() throws Exception {
    connection.getLogger().logMessage(3, Messages.LOG_TAG, "Create BulkRows Results table.");
    // Uses the cached column list, so any provider or property columns are included in the new
    // table.
    List _c = getResultColumns();
    createTable(LAST_RESULT_INFO_TABLE, (ColumnDescriptor[]) _c.toArray(new ColumnDescriptor[_c.size()]));
  }

  @SuppressWarnings("rawtypes")
  public ColumnDescriptor[] withLastResultInfo(ColumnDescriptor[] addColumns)
          throws Exception {
    // Always starts with the same five fixed columns as getResultColumns, then appends addColumns;
    // a null array yields only the five, and provider or property columns are not added.
    List exColumns = new ArrayList();
    // add static columns
    exColumns.add(new ColumnDescriptor(0, null, null, "LastResultInfo", "Success", Types.BOOLEAN, 1, 1, 0, false, false, false, true, false, false, false, null, null, null));
    exColumns.add(new ColumnDescriptor(1, null, null, "LastResultInfo", "ErrorStatusCode", Types.VARCHAR, 10, 10, 0, false, false, false, true, false, false, false, null, null, null));
    exColumns.add(new ColumnDescriptor(2, null, null, "LastResultInfo", "ErrorMessage", Types.VARCHAR, 2000, 2000, 0, false, false, false, true, false, false, false, null, null, null));
    exColumns.add(new ColumnDescriptor(3, null, null, "LastResultInfo", "ErrorDescription", Types.VARCHAR, 2000, 2000, 0, false, false, false, true, false, false, false, null, null, null));
    exColumns.add(new ColumnDescriptor(4, null, null, "LastResultInfo", "AffectedRows", Types.INTEGER, 10, 11, 0, false, false, false, true, false, false, false, null, null, null));
    if (addColumns != null) {
      for (ColumnDescriptor info : addColumns) {
        exColumns.add(info);
      }
    }
    return (ColumnDescriptor[]) exColumns.toArray(new ColumnDescriptor[exColumns.size()]);
  }

  /**
   * Creates the LastResultInfo table with the given extra columns.
   */
  public void createResultsTableWithColumns(ColumnDescriptor[] cols) throws Exception {
    // If LastResultInfo already exists, createTable returns early and the extra columns are not
    // added.
    createTableByName("LastResultInfo", withLastResultInfo(cols));
  }

  /**
   * Check if a table with given name exists.
   *
   * @param tableName Name of the table.
   * @return True if table exists, otherwise false.
   */
  public boolean tableExistsByName(String tableName) throws Exception {
    return tableExists(TableSource.builder(tableName).build());
  }

  /**
   * Check if a table with given name exists.
   *
   * @param tableRef Qualified name of the table.
   * @return True if table exists, otherwise false.
   */
  public boolean tableExists(TableSource tableRef) throws Exception {
    // resolveTable errors propagate, but any exception from getColumns, or a null or empty column
    // list, is reported as false.
    ResolvedTable resolvedTable = resolveTable(tableRef);
    ColumnDescriptor[] cols = null;
    try {
      cols = resolvedTable.table.getColumns(resolvedTable.tableRef.getSchema(), resolvedTable.tableRef.getTable(), resolvedTable.tableRef.getName(), (String) null);
    } catch (Exception e) {
      return false;
    }
    if (cols == null || cols.length <= 0) {
      return false;
    }
    return true;
  }

  /**
   * Drop a table.
   *
   * @param tableRef Name of the table.
   */
  public void dropTable(TableSource tableRef) throws Exception {
    connection.getLogger().logMessage(3, Messages.LOG_TAG, "Drop BulkRows table:" + tableRef.toPlainName());
    ResolvedTable resolvedTable = resolveTable(tableRef);
    // Dropping from a caching backend removes its entry if present; a missing entry is a no-op.
    if (resolvedTable.table instanceof CachingConnection) {
      // drop the cache
      CachingConnection conn = (CachingConnection) resolvedTable.table;
      ColumnIndexMap cache = conn.getEntry(resolvedTable.tableRef, false);
      if (cache != null) {
        conn.removeEntry(cache);
      }
      return;
    }
    StatementHandle NamedHandle = null;
    String dropStr = "DROP TABLE " + quoteTableName(resolvedTable);
    ResultRowCursor rsi = null;
    try {
      NamedHandle = resolvedTable.table.prepareStatement(new NamedHandle(SqlStatement.parse(dropStr), 1));
      rsi = resolvedTable.table.fetchRows(NamedHandle, null, 0);
    } catch (Exception e) {
      // The failure is logged and then rethrown, and cleanup still runs in finally.
      connection.getLogger().logMessage(3, Messages.LOG_TAG, CodedException.messageOf(e));
      throw e;
    } finally {
      if (rsi != null) {
        rsi.close();
      }
      if (NamedHandle != null) {
        NamedHandle.reset();
      }
    }
  }

  /**
   * Helper function to insert value into cached table
   */
  private void insertIntoCachedTable(ResolvedTable resolvedTable, ResultRow orm) throws Exception {
    // Every name in the row is registered with the entry before the row vector is sized, so
    // indexOf has a slot for each one; slots for names the row lacks stay null.
    BlockCreator cacheConn = (BlockCreator) resolvedTable.table;
    ColumnIndexMap cache = cacheConn.create(resolvedTable.tableRef);
    if (cache == null) {
      throw ErrorBuilder.create(ErrorCategory.BULK, "The table [{0}] does not exist.", new Object[]{resolvedTable.tableRef.getName()});
    }
    // rows with a name-to-index map
    if (orm.hasIndexMap()) {
      // Rows carry either a name-to-index map or a names array; both branches fill the vector the
      // same way.
      HashMap<String, Integer> shadow = orm.getIndexMap();
      for (Object key : shadow.keySet()) {
        cache.addName((String) key);
      }
      Vector<Object> rowData = new Vector<Object>(cache.size());
      // setSize fills the vector with nulls; a capacity alone leaves the size at 0, and set would
      // then throw ArrayIndexOutOfBoundsException.
      rowData.setSize(cache.size());
      for (Object key : shadow.keySet()) {
        rowData.set(cache.indexOf((String) key), orm.getValue((String) key));
      }
      cache.compile(rowData);
    } else {
      String[] keys = orm.getNames();
      int s = keys.length;
      for (int i = 0; i < s; i++) {
        cache.addName(keys[i]);
      }
      Vector<Object> rowData = new Vector<Object>(cache.size());
      rowData.setSize(cache.size());
      for (int i = 0; i < s; i++) {
        rowData.set(cache.indexOf(keys[i]), orm.getValue(keys[i]));
      }
      cache.compile(rowData);
    }
  }

  private static String quoteTableName(ResolvedTable resolvedTable) throws Exception {
    // The parts of the resolved name are wrapped in square brackets, matching the bracketed column
    // names in the INSERT.
    return resolvedTable.tableRef.toDelimitedName('[', ']');
  }

  private Object convertValue(String value, int jdbcType, int scale) throws CodedException2 {
    // For BOOLEAN, "1" and, ignoring case, "y", "yes", "true" and "t" give true, so "YES" is true
    // and "0" is false; a null value throws NullPointerException here.
    if (jdbcType == Types.BOOLEAN) {
      if (value.equals("1") || value.equalsIgnoreCase("y")
              || value.equalsIgnoreCase("yes")
              || value.equalsIgnoreCase("true")
              || value.equalsIgnoreCase("T")) {
        return true;
      } else {
        return false;
      }
    } else {
      return value;
    }
  }
}
