/*
 * Keeps tables and their rows in memory and runs simple SQL against them, while passing connection
 * control and catalog metadata calls to an optional delegate connection. When the delegate is
 * null, each forwarding method returns a fixed fallback instead: true, an empty array, null, or
 * nothing. fetchRows is the single entry point for statements: it looks at the parsed statement
 * kind and sends SELECT, INSERT, CREATE TABLE, DROP TABLE and DELETE to the TableCache. The
 * TableCache is a list of ColumnIndexMap entries, searched first by full name and then by bare
 * table name. Each instance has its own cache, but every instance locks on one static LOCK object.
 * A table has rows only after a CREATE TABLE or an INSERT has added its entry.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

//table data is stored in memory
public class CachingConnection
    implements BlockCreator, ProviderConnection
{
  //used connection parameters
  private DatabaseMetaDataImpl connection;
  /**
   * May be null; every forwarding method checks it first and falls back to a local default.
   */
  private ProviderConnection delegate;

  //associated table cache
  private TableCache tableCache;

  /**
   * Only the metadata object is used locally, for date formats and to build statements and row
   * sets; the cache starts empty.
   */
  public CachingConnection(
      ConnectionView source,
      ProviderConnection chAdapter2)
  {
    // The source is cast unchecked, so any ConnectionView that is not a DatabaseMetaDataImpl
    // fails here with ClassCastException.
    this.connection = (DatabaseMetaDataImpl) source;
    this.delegate = chAdapter2;
    this.tableCache = new TableCache();
  }

  //
  // Override methods of the base adapter
  //

  @Override
  public boolean isConnected()
      throws Exception
  {
    // With no delegate the data is purely in memory, so the connection always reports itself as
    // connected.
    if (delegate != null)
      return delegate.isConnected();
    return true;
  }

  //
  // Control methods
  //

  @Override
  public void setAutoCommit(boolean value)
      throws Exception
  {
    if (delegate != null)
      delegate.setAutoCommit(value);
  }

  @Override
  public void flushBatch()
      throws Exception
  {
    if (delegate != null)
      delegate.flushBatch();
  }

  @Override
  public void resetSession()
      throws Exception
  {
    if (delegate != null)
    {
      delegate.resetSession();
    }
  }

  @Override
  public void abort()
      throws Exception
  {
    if (delegate != null)
      delegate.abort();
  }

  @Override
  public void setFetchSize(int value)
      throws Exception
  {
    if (delegate != null)
      delegate.setFetchSize(value);
  }

  @Override
  public void clearWarnings()
      throws Exception
  {
    //do nothing at this moment
  }

  //
  // Navigation methods
  //

  @Override
  public CatalogEntry[] getCatalogs()
      throws Exception
  {
    if (delegate != null)
      return delegate.getCatalogs();

    return new CatalogEntry[0];
  }

  @Override
  public NameList[] getSchemas(String catalog)
      throws Exception
  {
    if (delegate != null)
      return delegate.getSchemas(catalog);

    return new NameList[0];
  }

  @Override
  public Table[] getTables(
      String catalog,
      String schemaPattern,
      String tableNamePattern,
      String[] types)
      throws Exception
  {
    if (delegate != null)
      return delegate.getTables(catalog, schemaPattern, tableNamePattern, types);

    return new Table[0];
  }

  //table column info
  @Override
  public ColumnDescriptor[] getColumns(String catalog, String schema, String table, String columnNamePattern)
      throws Exception
  {
    // Column info comes only from the local cache, never from the delegate; catalog, schema and
    // table form the lookup key.
    TableSource domainName = TableSource.builderOf(
          catalog,
          schema,
          table
          ).build();

    // create is false, so asking about an unknown table returns an empty array and does not add a
    // cache entry.
    ColumnIndexMap entry = findOrCreateEntry(domainName, false);

    if (entry == null)
      return new ColumnDescriptor[0];

    return entry.toEntryArray();
  }

  @Override
  public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table)
      throws Exception
  {
    // Unlike most other navigation fallbacks, this returns null rather than an empty array, so
    // callers must handle null.
    if (delegate != null)
      return delegate.getPrimaryKeys(catalog, schema, table);

    return null;
  }

  @Override
  public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int param)
      throws Exception
  {
    if (delegate != null)
      return delegate.getForeignKeys(catalog, schema, table, param);

    // Same null fallback as getPrimaryKeys.
    return null;
  }

  //procedure names info
  @Override
  public ColumnInfo[] getIndexes(String catalog, String schemaPattern, String procedureNamePattern)
      throws Exception
  {
    if (delegate != null)
      return delegate.getIndexes(catalog, schemaPattern, procedureNamePattern);

    return new ColumnInfo[0];
  }

  //procedure parameters info
  @Override
  public RoutineMetadata[] getProcedures(String catalog, String schemaPattern, String procedureNamePattern)
      throws Exception
  {
    if (delegate != null)
      return delegate.getProcedures(catalog, schemaPattern, procedureNamePattern);

    return new RoutineMetadata[0];
  }

  @Override
  public ProcedureColumn[] getProcedureParameters(String catalog, String schema, String table)
      throws Exception
  {
    if (delegate != null)
      return delegate.getProcedureParameters(catalog, schema, table);

    return new ProcedureColumn[0];
  }

  @Override
  public RoutineMetadata[] getFunctions(String catalog, String schema, String table)
      throws Exception
  {
    if (delegate != null)
      return delegate.getFunctions(catalog, schema, table);

    return new RoutineMetadata[0];
  }

  @Override
  public ProcedureColumn[] getFunctionParameters(String parentCatalog, String parentSchema, String parentTable)
      throws Exception
  {
    if (delegate != null)
      return delegate.getFunctionParameters(parentCatalog, parentSchema, parentTable);

    return new ProcedureColumn[0];
  }

  //
  // Execution methods
  //

  @Override
  public StatementHandle
  prepareStatement(NamedHandle handle)
      throws Exception
  {
    // A statement prepared by the delegate takes precedence; a local QueryStatement is built when
    // there is no delegate or the delegate returns null.
    StatementHandle statement = null;
    if (delegate != null)
      statement = delegate.prepareStatement(handle);

    if (statement == null)
      statement = new QueryStatement(connection, handle);

    return statement;
  }

  @Override
  public ColumnAndParameterSet getParameterSet(StatementHandle preparedStatement)
      throws Exception
  {
    if (delegate != null)
      return delegate.getParameterSet(preparedStatement);
    else
      return null;
  }

  @Override
  public ResultRowCursor fetchRows(
      StatementHandle statement,
      SqlParameterList parameters,
      int maxRows)
      throws Exception
  {
    // The kinds are tested in order: select, insert, create, drop, delete; the first non-null view
    // wins. Any other kind does nothing and falls through to an empty row set.
    SqlStatement expr = statement.getStatistics().getSource();
    ResultRowCursor resultSet = null;
    int count = 0;

    if (expr.asSelect() != null)
    {
      resultSet = queryTableRows(expr, parameters);
    }
    else if (expr.asInsert() != null)
    {
      // Inserts run under the static LOCK, so inserts from all CachingConnection instances are
      // serialized against each other and against the locked reads.
      synchronized (LOCK)
      {
        count = bindAndExecute(expr.asInsert(), parameters);
      }
    }
    else if (expr.asCreate() != null)
    {
      createTable(expr.asCreate());
    }
    else if (expr.asDrop() != null)
    {
      dropTable(expr.asDrop());
    }
    else if (expr.asDelete() != null)
    {
      clearTableRows(expr.asDelete());
    }

    // Every non-SELECT result is a row set built with the affected count as its fetch limit: 1
    // after an INSERT, 0 after CREATE, DROP or DELETE.
    if (resultSet == null)
      resultSet = createRowSet(count);

    return resultSet;
  }

  @Override
  public void commit()
      throws Exception
  {
  }

  @Override
  public void rollback()
      throws Exception
  {
  }

  @Override
  public void closeConnection()
      throws Exception
  {
  }

  @Override
  public ProviderConnection reconnect()
      throws Exception
  {
    // Returns the delegate itself, which may be null, rather than a new caching connection.
    return delegate;
  }

  @Override
  public void releaseStatement(StatementHandle preparedStatement)
      throws Exception
  {
  }

  //
  // Data block methods
  //

  public void clearCache()
  {
    // Removes every cached table together with its columns and rows.
    tableCache.clearTables();
  }

  public ResultRow[] getRowsForTable(TableSource domainName)
      throws Exception
  {
    // Read-only lookup: an unknown table gives an empty array and no cache entry is created.
    ColumnIndexMap entry = findOrCreateEntry(domainName, false);

    if (entry != null)
    {
      List rowsAsList = entry.getEntryList();
      // The returned array is a separate snapshot of the row list; this read does not take LOCK.
      return (ResultRow[]) rowsAsList.toArray(new ResultRow[rowsAsList.size()]);
    }

    return new ResultRow[0];
  }

  public int bindRows(
      ColumnIndexMap entry,
      CloneableList<NamedTypeBase> nodes,
      Vector values,
      int mode)
      throws Exception
  {
    // Passes null names, so prepareEntries stores no explicit names when columns are first bound.
    return bindRows(entry, nodes, null, values, mode);
  }

  public int bindRows(ColumnIndexMap entry,
      CloneableList<NamedTypeBase> nodes,
      ArrayList<String> names,
      Vector values,
      int mode)
      throws Exception
  {
    // A null index map means the entry has no columns bound yet; prepareEntries binds the nodes
    // and names and returns the map it produces. If the map already exists, mode 0 adds the nodes
    // again, while any other mode leaves the columns untouched.
    HashMap indexMap = entry.getIndexMap();

    //otherwise need to create columns
    if (indexMap == null)
      indexMap = prepareEntries(entry, nodes, names);
    else if (mode == 0)
    {
      //copy all info to cache table
      for (int i = 0, n = nodes.size(); i < n; i++)
        entry.addNode(nodes.get(i));
    }

    // The whole values vector and the column index map become one record, so each call adds
    // exactly one row and the method always returns 1.
    ItemAttributes part = new ItemAttributes(false, indexMap, values, null);

    //register rss attrributes
    entry.addRecord(new RssItemWrapper(new Attribute("", part), true));

    return 1;
  }

  @Override
  public ColumnIndexMap create(TableSource domainName)
      throws Exception
  {
    // Looks up an existing entry only; an unknown table yields null because the create flag is
    // false.
    return findOrCreateEntry(domainName, false);
  }

  public ColumnIndexMap getEntry(TableSource domainName, boolean create)
      throws Exception
  {
    return findOrCreateEntry(domainName, create);
  }

  public boolean removeEntry(ColumnIndexMap entry)
  {
    // Removal matches the entry object itself through the list's equality, not by table name.
    return tableCache.removeTable(entry);
  }

  //
  // Basic caching table methods
  //

  public void dropTable(DropTableNode statement)
      throws Exception
  {
    TableSource domainName = statement.getTable();

    // Dropping a table that is not cached is silently ignored, the way DROP TABLE IF EXISTS
    // behaves.
    synchronized (LOCK)
    {
      //see if table already exists
      if (tableCache.containsTable(domainName))
      {
        //drop the table
        tableCache.dropTableByName(domainName);
      }
    }
  }

  public void clearTableRows(DeleteStatement deleteStatement)
      throws Exception
  {
    TableSource domainName = deleteStatement.getTable();

    // DELETE ignores any condition and removes every row, keeping the table and its columns.
    synchronized (LOCK)
    {
      //see if table already exists
      if (tableCache.containsTable(domainName))
      {
        ColumnIndexMap entry = tableCache.findTable(domainName);
        if (entry != null)
          entry.clearEntries();
      }
    }

  }

  public void createTable(CreateTableStatement statement)
      throws Exception
  {
    // If the table exists and the statement lacks IF NOT EXISTS, an error is thrown. If it exists
    // and IF NOT EXISTS is set, the early return below leaves the existing table unchanged.
    TableSource domainName = statement.getTable();

    //see if table already exists
    if (tableCache.containsTable(domainName) && (!statement.isIfNotExists()))
    {
      throw ErrorBuilder.create(
          ErrorCategory.BULK,
          "The table [{0}] already exists.",
          new Object[]{domainName.getName()});
    }

    if (tableCache.containsTable(domainName))
      return;

    //create table entry
    List entry = new ArrayList();
    // Ordinal positions start at 0 and follow the column order of the statement, so with columns
    // (id, name), id gets 0 and name gets 1.
    int ordinalPosition = 0;

    //convert to list of columns
    for (DdlColumnDefinition columnDef : statement.getColumns())
    {
      //create column info object
      Object column = SchemaTypeUtils.createColumn(
          null,
          null,
          domainName.getName(),
          columnDef.name,
          columnDef.length,
          ordinalPosition++,
          columnDef.sqlType,
          columnDef.primaryKey,
          false,
          columnDef.nullable ? "true":"false",
          "",
          "",
          columnDef.scale,
          false,
          "false",
          false);

      entry.add(column);
    }

    //create and add table
    addEntry(new ColumnIndexMap(domainName, entry));
  }

  private void addEntry(ColumnIndexMap entry)
      throws Exception
  {
    synchronized (LOCK)
    {
      tableCache.addTable(entry);
    }
  }

  private ResultRowCursor queryTableRows(
      SqlStatement expr,
      SqlParameterList parameters)
      throws Exception
  {
    // The select's table name becomes the lowercase key under which the column headers are
    // registered for the rewrite below.
    BoundedRowSet select = expr.asSelect();
    String talias = select.getTableName();
    List rows;

    ColumnDescriptor[] headers = null;
    rows = new ArrayList();

    // Only the entry lookup and row copy are locked; the copied row list is filtered afterwards
    // outside the lock.
    synchronized (LOCK)
    {
      ColumnIndexMap entry = findOrCreateEntry(select.getTable(), false);

      if (entry != null)
      {
        //acquire rows list
        rows = new ArrayList(entry.getEntryList());

        //acquire column headers
        headers = entry.toEntryArray();
      }
    }

    // For an unknown table both headers and rows stay empty, so the query returns no columns and
    // no rows. The rows are then filtered by the WHERE clause.
    if (headers == null)
      headers = new ColumnDescriptor[0];

    //apply selection
    rows = filterRows(rows, select.getWhere(), parameters);

    //insert table name to the headers
    Hashtable headerMap = new Hashtable();
    // ColumnRewriter resolves the column references of the select against this table-to-columns
    // map.
    headerMap.put(talias.toLowerCase(), new ColumnList(headers));

    //rewrite the expression against the table headers
    SqlStatement rewriteExpr = ColumnRewriter.rewriteWithSchema(expr, headerMap, null);

      // The null marker lets the row set recognise the ProviderBase.nullMarker values that
      // bindAndExecute stores for SQL NULL.
      MemoryRowSet rset = new MemoryRowSet(connection, rewriteExpr.asSelect(), rows);
      rset.setNullMarker(ProviderBase.nullMarker);
      rset.initialize(headerMap);

      //wrap to forwarding cursor
      return new ForwardingCursor(rset);
  }

  /**
   * Builds one row from an INSERT and stores it. With create set to true, inserting into an
   * unknown table creates an entry with no columns yet.
   */
  private int bindAndExecute(
      InsertStatement insert,
      SqlParameterList parameters)
      throws Exception
  {
    NamedTypeBase node = null;
    TypedValue typedValue;
    String value;

    ArrayList orderByList = new ArrayList(insert.getColumns().size());

    //acquire entry for table name
    ColumnIndexMap entry = findOrCreateEntry(insert.getTable(), true);

    // Every named column is bound before the row vector is sized, so entry.size() already counts
    // columns introduced by this insert.
    CloneableList<NamedTypeBase> nodes = insert.getColumns();
    for (int i = 0, n = nodes.size(); i < n; i++)
    {
      node = nodes.get(i);

      //bind column name to index
      entry.addNode(node);
    }

    // Counts positional parameters consumed so far, in column order.
    int param = 0;

    //create entry values vector
    Vector rowValues = new Vector(entry.size());
    // setSize fills the vector with Java nulls, so table columns that the INSERT does not name
    // stay null rather than holding the null marker.
    rowValues.setSize(entry.size());

    for (int i = 0, n = nodes.size(); i < n; i++)
    {
      node = nodes.get(i);

      //find index of the column
      int field = entry.indexOf(node.getLocalName());

      //determine size of parameters vector
      int vparam = (parameters == null) ? 0 : parameters.size();

      //excvaluate field value
      value = null;

      //is this is a parameter?
      if (((NamedValueRef)node.getParentType()).hasLabel())
      {
        //acquire value from parameter
        if (param < vparam)
        {
          // Parameters are taken strictly by position, not by label. For example, INSERT (a,b,c)
          // VALUES (?, 'x', ?) binds a from parameter 0, b from the literal, and c from parameter
          // 1.
          SqlParameter sparam = parameters.get(param++);
          if (sparam != null)
          {
            value = TypedValue.format(sparam.getValue(), null, this.connection.getDateFormats(), Locale.getDefault());
          }
          else
          {
            // A parameter slot that exists but holds null is reported as unbindable.
            throw ErrorBuilder.create(
                ErrorCategory.BULK,
                "Unable to bind the parameter: {0}.",
                new Object[]{((NamedValueRef)node.getParentType()).getLabel()});
          }
        }
        else
        {
          // There are more parameter markers than supplied parameters.
          throw ErrorBuilder.create(
              ErrorCategory.BULK,
              "Unable to bind the parameter: {0}.",
              new Object[]{((NamedValueRef)node.getParentType()).getLabel()});
        }
      }
      else
      {
        //this is static text
        typedValue = node.getDataType();

        //process null value or static text
        if (ValueType.NULL == typedValue.getValueType())
          value = null;
        else
          value = typedValue.asString(null);
      }

      //register in the row values
      rowValues.set(field, (value == null) ? ProviderBase.nullMarker: value);
    }

    //add rows to the data cache

    bindRows(entry, insert.getColumns(), rowValues, 0);

    // Always reports one affected row.
    return 1;
  }

  private ColumnIndexMap findOrCreateEntry(TableSource domainName, boolean create)
      throws Exception
  {
    ColumnIndexMap entry;

    //see if table already exists
    if (tableCache.containsTable(domainName))
    {
      entry = tableCache.findTable(domainName);
    }
    else if (create)
    {
      // The new entry starts with a null column list; columns are added later through addNode.
      entry = new ColumnIndexMap(domainName, null);
      tableCache.addTable(entry);
    }
    else
      return null;

    return entry;
  }

  /**
   * Used for statements that return no data: the row set carries no columns and only the fetch
   * limit set from the affected count.
   */
  private ResultRowCursor createRowSet(int rows)
      throws Exception
  {
    //create data generator for the cursor
    ResultSetBuilder builder = new ResultSetBuilder(connection, null);

    //finally create rowset
    return builder.fetchLimit(rows).getResultSet();
  }

  private List<ResultRow> filterRows(
      List<ResultRow> rows,
      AbstractUpdateCommand condition,
      SqlParameterList parameters)
      throws Exception
  {
    // A null condition matches every row, because matchesRow returns true for any node it does not
    // recognise.
    List<ResultRow> result = new ArrayList<ResultRow>();

    for (ResultRow row: rows)
    {
      if (matchesRow(row, condition, parameters))
      {
        //add matching row to result
        result.add(row);
      }
    }

    return result;
  }

  private boolean matchesRow(
      ResultRow row,
      AbstractNode condition,
      SqlParameterList parameters)
      throws Exception
  {
    // AND and OR recurse with Java short-circuit evaluation; an AndCondition with any other
    // operator falls through to the final true.
    if (condition instanceof AndCondition)
    {
      AndCondition bop = (AndCondition) condition;
      if (bop.getOperator() == LogicalOp.And)
      {
        return matchesRow(row, bop.getLeft(), parameters) && matchesRow(row, bop.getRight(), parameters);
      }
      else if (bop.getOperator() == LogicalOp.Or)
      {
        return matchesRow(row, bop.getLeft(), parameters) || matchesRow(row, bop.getRight(), parameters);
      }

    }
    else if (condition instanceof ComparisonCondition)
    {
      ComparisonCondition cmp = (ComparisonCondition) condition;
      // Function calls on either side are rejected, because only plain column-to-value comparisons
      // can be evaluated here.
      if ((cmp.getLeft() instanceof FunctionCallExpr) || cmp.getRight() instanceof FunctionCallExpr)
      {
        throw ErrorBuilder.create(ErrorCategory.BULK, "This query expression is not supported.");
      }

      String value;

      //get the value
      try
      {
        // If the right side is a named parameter, its value is looked up by label. Otherwise the
        // literal right side is used. Any failure while evaluating makes the value null, which
        // then matches only rows whose column is missing or null.
        SqlParameter param = ConnectionStringParser.findParameter(parameters, cmp.isRightParameter() ? ((NamedValueRef) cmp.getRight()).getLabel() : null);
        if (param != null)
          value = TypedValue.format(param.getValue(), null, this.connection.getDateFormats(), Locale.getDefault());
        else
          value = (cmp.getRight() == null) ? null :
              cmp.getRight().getValue().asString((String)null);
      }
      catch (Exception ex)
      {
        value = null;
      }


      //get the value of the property
      String tag = StringUtil.toSafeName(cmp.getColumnName(), true);

      String ref = null;
      try
      {
        // A missing column raises CodedException2, which is swallowed so that ref stays null.
        ref = row.getValue(tag);
      }
      catch (CodedException2 ignored)
      {
      }

      //return true if current attribute is the same as expression item
      if (value == null)
        return (ref == null);

      //process other elements
      return value.equalsIgnoreCase(ref);
    }

    // Any other condition node, including null, accepts the row.
    return true;
  }

  private HashMap prepareEntries(
      ColumnIndexMap entry,
      CloneableList<NamedTypeBase> nodes,
      ArrayList<String> names)
  {
    // Binds each node as a column and then attaches the names, which may be null; the returned
    // index map maps columns to positions in the value vector.
    for (NamedTypeBase node: nodes)
    {
      //bind new node to corresponding index
      entry.addNode(node);
    }

    entry.setNames(names);

    //get index for add operation
    return entry.getIndexMap();
  }

  //
  // Table cache object
  //

  //cache table class
  class TableCache
  {
    //all tables from the cache
    private ArrayList<ColumnIndexMap> tables;

    /**
     * Entries are kept in insertion order, and lookups scan them linearly.
     */
    public TableCache()
    {
      tables = new ArrayList<ColumnIndexMap>();
    }

    //return true if specified table is already in the cache
    public boolean containsTable(
        TableSource domainName)
    {
      // Lookup runs in two passes: first a full-name match, then a case-insensitive match on the
      // bare name only. So a query for sales.Orders still finds a cached Orders table in another
      // schema when no full match exists.
      if (domainName == null)
        return false;

      for (ColumnIndexMap cachedTable : tables)
      {
        // The full match compares the schema, table and name parts case-insensitively; the catalog
        // takes no part.
        if (matchesTable(cachedTable.getConfig(), domainName))
          return true;
      }

      for (ColumnIndexMap cachedTable : tables)
      {
        if (StringUtil.equalsIgnoreCase(cachedTable.getConfig().getName(), domainName.getName()))
          return true;
      }

      return false;
    }

    //returns table by its full name, or else by table name only
    public ColumnIndexMap findTable(
        TableSource domainName)
    {
      if (domainName == null)
        return null;

      for (ColumnIndexMap cachedTable : tables)
      {
        if (matchesTable(cachedTable.getConfig(), domainName))
          return cachedTable;
      }

      for (ColumnIndexMap cachedTable : tables)
      {
        // The bare-name fallback returns the first table added with that name.
        if (StringUtil.equalsIgnoreCase(cachedTable.getConfig().getName(), domainName.getName()))
          return cachedTable;
      }
      return null;
    }

    public void addTable(
        ColumnIndexMap table)
    {
      tables.add(table);
    }

    public boolean removeTable(
        ColumnIndexMap table)
    {
      return tables.remove(table);
    }

    //drops table (and rows) from the cache
    public void dropTableByName(
        TableSource domainName)
    {
      if (domainName == null)
        return;

      // -1 marks "not found"; only the first matching table is removed, preferring a full-name
      // match over a bare-name match.
      int index = -1;

      for (int i = 0; i < tables.size(); i++)
      {
        ColumnIndexMap cachedTable = tables.get(i);

        if (matchesTable(cachedTable.getConfig(), domainName))
        {
          index = i;
          break;
        }
      }

      //fall back to table name only
      if (index == -1)
      {
        for (int i = 0; i < tables.size(); i++)
        {
          ColumnIndexMap cachedTable = tables.get(i);
          if (StringUtil.equalsIgnoreCase(cachedTable.getConfig().getName(), domainName.getName()))
          {
            index = i;
            break;
          }
        }
      }

      if (index==-1)
        return;

      tables.remove(index);
    }

    public void clearTables()
    {
      // Removes the table entries themselves, not just their rows.
      tables.clear();
    }

    //compares all parts of the table names
    private boolean matchesTable(TableSource left, TableSource right)
    {
      //compare catalogs then schema, and then table name one by one
      if (!StringUtil.equalsIgnoreCase(left.getSchema(), right.getSchema()))
        return false;

      if (!StringUtil.equalsIgnoreCase(left.getTable(), right.getTable()))
        return false;

      if (!StringUtil.equalsIgnoreCase(left.getName(), right.getName()))
        return false;

      return true;
    }
  }

  /**
   * Static, so every CachingConnection instance shares one lock and their locked operations
   * serialize with each other.
   */
  private static Object LOCK = new Object();

  @Override
  public ProviderConnection getDelegate() {
    // May be null when the connection works purely in memory.
    return delegate;
  }
}
