/*
 * Stores per-query sync status rows in a table named CDATA_SYNC_STATUS. create picks where that
 * table lives: the session's own connection, a separately opened provider connection, or an
 * embedded Derby database under the context's location path. load reads matching rows into memory,
 * after which moveNext and the getters walk them like a cursor. upsert writes one row, updating it
 * when a row with the same id exists and inserting it otherwise. Rows are keyed by _id or
 * ReplicateId as chosen by statusIdentifier, and the ids are MD5/Base64 digests of the criteria
 * SQL plus the source and destination keys.
 */
package SelveVik;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SyncStatusStore
{
  /**
   * Static, so load and upsert calls on every store in the JVM run one at a time.
   */
  private static final Object LOCK = new Object();

  /**
   * Cached column metadata of the status table. A non-empty list means the table is known to
   * exist, so ensureTable skips the lookup.
   */
  private ColumnList statusTable = null;
  /**
   * When set, openConnection returns this connection and closeConnection leaves it open.
   */
  private ProviderConnection sharedConnection;
  /**
   * providerName and connectionString are used only when sharedConnection is null.
   */
  private String providerName;
  private String connectionString;
  private CacheConnectionBase dataContext;
  /**
   * rows holds the result of the last load. rowIndex stays at -1 until the first successful
   * moveNext.
   */
  private List<SyncStatusRow> rows;
  private int rowIndex;
  /**
   * source is built from the global key properties, and destination is built from the session's
   * key properties.
   */
  private String source;
  private String destination;
  /**
   * Names the column that identifies a row, either "_id" or "ReplicateId". create replaces the
   * default with options.statusIdentifier.
   */
  private String idColumn = "_id";

  private TableSource tableName;

  private SyncStatusStore()
  {
    rowIndex = -1;
  }

  public static SyncStatusStore create(CacheConnectionBase dataContext, CacheOptions options) throws
      Exception
  {
    SyncStatusStore table = new SyncStatusStore();
    table.dataContext = dataContext;

    SessionOptions sessionOptions = dataContext.getSessionOptions(false);

    // With no status provider and no status connection configured, the session connection is
    // reused if it allows DML and CREATE. Otherwise an embedded Derby database is opened with
    // create=true.
    if (StringUtil.isEmpty(options.cacheStatusProvider) && StringUtil.isEmpty(
        options.cacheStatusConnection))
    {
      if (isSupportsDml(sessionOptions))
      {
        table.sharedConnection = sessionOptions;
      }
      else
      {
        table.providerName = "org.apache.derby.jdbc.EmbeddedDriver";
        table.connectionString = derbyUrl(dataContext);
      }
    }
    else if (StringUtil.equalsIgnoreCase(options.cacheStatusProvider, options.cacheProvider)
        && StringUtil.equalsIgnoreCase(options.cacheStatusConnection, options.cacheConnection))
    {
      // The status settings match the cache settings, compared case-insensitively. A session on
      // default settings gets its own connection with those settings, and any other session is
      // reused.
      if (sessionOptions.getSettings().useDefaults)
      {
        table.providerName = options.cacheStatusProvider;
        table.connectionString = options.cacheStatusConnection;
      }
      else
      {
        table.sharedConnection = sessionOptions;
      }
    }
    else
    {

      // Different settings: each missing status value falls back to the matching cache value.
      if (StringUtil.isEmpty(options.cacheStatusProvider))
      {
        table.providerName = options.cacheProvider;
      }
      else
      {
        table.providerName = options.cacheStatusProvider;
      }

      if (StringUtil.isEmpty(options.cacheStatusConnection))
      {
        table.connectionString = options.cacheConnection;
      }
      else
      {
        table.connectionString = options.cacheStatusConnection;
      }
    }

    String schema = dataContext.getSchema();
    String catalog = dataContext.getCatalog();

    table.source = buildKey(dataContext);

    // The instanceof test fails only when sessionOptions is null, and destination then stays null.
    if (sessionOptions instanceof SessionOptions)
    {
      table.destination = buildConnectionKey(dataContext);
    }

    // The table sits in the context's schema and catalog.
    table.tableName = TableSource.builderOf(schema, catalog, "CDATA_SYNC_STATUS").build();
    table.idColumn = options.statusIdentifier;
    return table;
  }

  public void load(SyncCriteria criteria
                   ) throws Exception
  {
    // Reset before querying, so a failed load leaves an empty list and moveNext returns false.
    rows = new ArrayList<SyncStatusRow>();
    rowIndex = -1;
    ResultRowCursor rs = null;
    synchronized (LOCK)
    {
      ProviderConnection c = null;

      try
      {
        c = this.openConnection();
        if (!this.ensureTable(c, false))
        {
          // With no table present, load returns with no rows. ensureTable is called with
          // create=false here, so reading never creates the table.
          return;
        }

        String where = null;
        String params = null;

        if (criteria != null)
        {

          // With criteria, one row is looked up by the id that idColumn selects. Without criteria,
          // every row for this store's source and destination is read.
          String replicate = computeReplicateId(criteria);
          String id = computeRowId(criteria, replicate, source, destination);

          if (StringUtil.equalsIgnoreCase(idColumn, "ReplicateId"))
          {
            rs = queryById(c, replicate);
          }
          else
          {
            rs = queryById(c, id);
          }
        }
        else
        {
          rs = queryBySourceDest(c, source, destination);
        }

        // Columns are found by name. A negative index skips that field, which then keeps its
        // default of null or 0.
        ColumnList cm = new ColumnList(rs.getColumns());

        int replicateIndex = cm.indexOfColumn("ReplicateId", null);
        int sourceIndex = cm.indexOfColumn("Source", null);
        int destIndex = cm.indexOfColumn("Destination", null);
        int queryIndex = cm.indexOfColumn("Query", null);
        int lastModTimeIndex = cm.indexOfColumn("LastModTime", null);
        int lastRunIndex = cm.indexOfColumn("LastRunTime", null);
        int infoIndex = cm.indexOfColumn("Info", null);
        int statusIndex = cm.indexOfColumn("Status", null);
        int rowsIndex = cm.indexOfColumn("AffectedRows", null);
        int otherIndex = cm.indexOfColumn("Other", null);

        while (rs.isAfterLast())
        {
          SyncStatusRow row = new SyncStatusRow();
          Object temp;
          if (lastModTimeIndex > -1)
          {

            // The driver may return either java.sql.Timestamp or DateTime. Any other type leaves
            // the field null.
            temp = rs.getValueAt(lastModTimeIndex, java.sql.Types.TIMESTAMP);
            if (temp != null)
            {
              if (temp instanceof Timestamp)
              {
                row.lastModTime = new DateTime((Timestamp) temp);
              }
              else if (temp instanceof DateTime)
              {
                row.lastModTime = ((DateTime) temp);
              }
            }
          }

          if (lastRunIndex > -1)
          {

            temp = rs.getValueAt(lastRunIndex, java.sql.Types.TIMESTAMP);
            if (temp != null)
            {
              if (temp instanceof Timestamp)
              {
                row.lastRunTime = new DateTime((Timestamp) temp);
              }
              else if (temp instanceof DateTime)
              {
                row.lastRunTime = ((DateTime) temp);
              }
            }
          }

          if (rowsIndex > -1)
          {

            temp = rs.getValueAt(rowsIndex, java.sql.Types.INTEGER);
            if (temp != null)
            {
              // A null AffectedRows value leaves the field at 0.
              row.affectedRows = (Integer) temp;
            }
          }

          if (infoIndex > -1)
          {
            row.info = (String) rs.getValueAt(infoIndex, java.sql.Types.VARCHAR);
          }

          if (statusIndex > -1)
          {
            row.status = (String) rs.getValueAt(statusIndex, java.sql.Types.VARCHAR);
          }

          if (replicateIndex > -1)
          {
            row.replicateId = (String) rs.getValueAt(replicateIndex, java.sql.Types.VARCHAR);
          }

          if (queryIndex > -1)
          {
            row.query = (String) rs.getValueAt(queryIndex, java.sql.Types.VARCHAR);
          }

          if (sourceIndex > -1)
          {
            row.source = (String) rs.getValueAt(sourceIndex, java.sql.Types.VARCHAR);
          }

          if (destIndex > -1)
          {
            row.destination = (String) rs.getValueAt(destIndex, java.sql.Types.VARCHAR);
          }

          if (otherIndex > -1)
          {
            row.other = (String) rs.getValueAt(otherIndex, java.sql.Types.VARCHAR);
          }
          rows.add(row);
        }
      }
      catch (Exception e)
      {
        // Failures are logged at level 2 and not rethrown. rows keeps whatever was read before the
        // error.
        if (dataContext != null && dataContext.getLogger() != null)
        {
          dataContext.getLogger().logMessage(2,
                                     LogCategory.CACHE.forConnection(dataContext.getConnectionId()),
                                     "Loading Sync status DataContext for '{0}' query has failed. Error:{1}",
                                     queryText(criteria), StringUtil.getMessage(e));
        }
      }
      finally
      {
        if (rs != null)
        {
          try
          {
            rs.close();
          }
          catch (Exception ex)
          {
          }
        }
        // The shared connection is left open here, because closeConnection skips it.
        this.closeConnection(c);
      }
    }
  }

  /**
   * Returns false before any load. It advances only when another row exists, so after the end
   * rowIndex stays on the last row.
   */
  public boolean moveNext()
  {
    if (rows == null)
    {
      return false;
    }

    if (rowIndex + 1 < rows.size())
    {
      rowIndex++;
    }
    else
    {
      return false;
    }
    return true;
  }

  public DateTime getLastModTime() throws Exception
  {
    // Uses the current cursor row. Before a successful moveNext rowIndex is -1, and List.get
    // throws IndexOutOfBoundsException.
    SyncStatusRow row = rows.get(rowIndex);
    return row.lastModTime;
  }

  public DateTime getLastRunTime() throws Exception
  {
    SyncStatusRow row = rows.get(rowIndex);
    return row.lastRunTime;
  }

  public String getStatus() throws Exception
  {
    SyncStatusRow row = rows.get(rowIndex);
    return row.status;
  }

  public String getInfo() throws Exception
  {
    SyncStatusRow row = rows.get(rowIndex);
    return row.info;
  }

  public int getAffectedRows() throws Exception
  {
    SyncStatusRow row = rows.get(rowIndex);
    return row.affectedRows;
  }

  public String getQuery() throws Exception
  {
    SyncStatusRow row = rows.get(rowIndex);
    return row.query;
  }

  public String getSource() throws Exception
  {
    SyncStatusRow row = rows.get(rowIndex);
    return row.source;
  }

  public String getDestination() throws Exception
  {
    SyncStatusRow row = rows.get(rowIndex);
    return row.destination;
  }

  public String getOther() throws Exception
  {
    SyncStatusRow row = rows.get(rowIndex);
    return row.other;
  }

  public String getReplicateId() throws Exception
  {
    SyncStatusRow row = rows.get(rowIndex);
    return row.replicateId;
  }

  public void upsert(SyncCriteria criteria,
                     DateTime lastModTime,
                     DateTime lastRunTime, String status, String info,
                     int affectedRows,
                     String other) throws Exception
  {
    synchronized (LOCK)
    {
      ProviderConnection c = null;

      try
      {
        c = this.openConnection();

        // create=true, so the first write makes the table if it is missing.
        ensureTable(c, true);

        CloneableList<NamedTypeBase> exprs = new CloneableList<NamedTypeBase>();
        SqlParameterList params = new SqlParameterList();
        AbstractUpdateCommand where = null;

        // This copy has its value list emptied, so the Query column holds the criteria SQL without
        // the row values.
        SyncCriteria criteriaNoCol = (SyncCriteria) criteria.clone();
        criteriaNoCol.setValues(new CloneableList<NamedExpression>());

        String replicate = null;
        String id = null;

        if (criteria != null)
        {
          replicate = computeReplicateId(criteria);
          id = computeRowId(criteria, replicate, this.source, this.destination);
        }

        // The key used for the existence check and the WHERE clause follows idColumn. The other id
        // column is written as an ordinary value.
        String rowId = id;
        if (StringUtil.equalsIgnoreCase(idColumn, "ReplicateId"))
        {
          rowId = replicate;
        }

        ResultNode cmd;
        if (rowExists(c, rowId))
        {
          UpdateStatement update = new UpdateStatement(null);
          cmd = update;
          update.setRoot(tableName);

          // A null lastModTime is left out of the UPDATE, so the stored value is kept.
          if (lastModTime != null)
          {
            // 93, 12 and 4 are the JDBC type codes TIMESTAMP, VARCHAR and INTEGER.
            addParam(exprs, params, "LastModTime", 93,
                     lastModTime);
          }
          addParam(exprs, params, "LastRunTime", 93,
                   lastRunTime);
          addParam(exprs, params, "Status", 12, status);
          // Info is cut to 4000 characters to fit its VARCHAR(4000) column. A null info is
          // written as null.
          if (info != null && info.length() > 4000)
          {
            info = info.substring(0, 4000);
          }
          addParam(exprs, params, "Info", 12, info);
          addParam(exprs, params, "AffectedRows", 4,
                   affectedRows);
          addParam(exprs, params, "Other", 12, other);

          // Query text longer than 4000 characters is stored as "MD5:" followed by its Base64
          // digest.
          addParam(exprs, params, "Query", 12, truncateOrHash(queryText(criteriaNoCol)));
          addParam(exprs, params, "Source", 12, source);
          addParam(exprs, params, "Destination", 12, this.destination);

          // The update changes the non-key id column and matches on the key column. For example,
          // with idColumn "ReplicateId" the update sets _id and filters on ReplicateId = rowId.
          if (StringUtil.equalsIgnoreCase(idColumn, "ReplicateId"))
          {
            addParam(exprs, params, "_id", 12, id);
            where = addCondition(where, params, "ReplicateId",
                                 12, rowId);
          }
          else
          {
            addParam(exprs, params, "ReplicateId", 12, replicate);
            where = addCondition(where, params, "_id",
                                 12, rowId);
          }
        }
        else
        {
          InsertStatement insert = new InsertStatement(null);
          cmd = insert;
          insert.setRoot(tableName);

          // An insert writes both ids, so later lookups by either column find the row.
          addParam(exprs, params, "_id", 12, id);
          addParam(exprs, params, "ReplicateId", 12, replicate);

          if (lastModTime != null)
          {
            addParam(exprs, params, "LastModTime", 93,
                     lastModTime);
          }
          addParam(exprs, params, "LastRunTime", 93,
                   lastRunTime);
          addParam(exprs, params, "Status", 12, status);

          if (info != null && info.length() > 4000)
          {
            info = info.substring(0, 4000);
          }
          addParam(exprs, params, "Info", 12, info);
          addParam(exprs, params, "Source", 12, source);
          addParam(exprs, params, "Destination", 12, this.destination);
          addParam(exprs, params, "Query", 12,
                   truncateOrHash(queryText(criteriaNoCol)));
          addParam(exprs, params, "AffectedRows", 4,
                   affectedRows);
          addParam(exprs, params, "Other", 12, other);
        }
        cmd.attachEntries(exprs);
        // where is null for inserts, since only the update branch builds a condition.
        cmd.attachFallback(where);

        DatabaseDriver converter = DatabaseDriver.createDefault();
        converter.applyCommand(cmd);
        StatementHandle ps = null;
        ResultRowCursor rs = null;
        try
        {

          ps = c.prepareStatement(new NamedHandle(SqlStatement.parse(converter.getGeneratedSql()),
                                                  1));
          rs = c.fetchRows(ps, params, 0);
          // The session is reset when the connection reports it is no longer connected after
          // running the statement.
          if (!c.isConnected())
          {
            c.resetSession();
          }
        }
        finally
        {

          if (rs != null)
          {
            rs.close();
          }
          if (ps != null)
          {
            ps.reset();
          }
        }
      }
      catch (Exception e)
      {
        if (dataContext != null && dataContext.getLogger() != null)
        {
          dataContext.getLogger().logMessage(2,
                                     LogCategory.CACHE.forConnection(dataContext.getConnectionId()),
                                     "Upserting Sync status DataContext for '{0}' query has failed. Error:{1}",
                                     queryText(criteria),
                                     StringUtil.getMessage(e));
        }
        // Unlike load, write failures are rethrown to the caller after logging.
        throw e;
      }
      finally
      {
        this.closeConnection(c);
      }
    }
  }

  public ProviderConnection openConnection() throws Exception
  {
    ProviderConnection c = null;
    if (this.sharedConnection == null)
    {
      // Each call without a shared connection opens a new connection through DataAccessPool. It is
      // identified by the provider, connection string and the user's connection id, and it is
      // rolled back before being returned.
      Hashtable argcol = new Hashtable();
      argcol.put("providername", providerName);
      argcol.put("connectionstring", connectionString);
      argcol.put("userconnectionid", dataContext.getConnectionId());

      DataAccessPool cm = new DataAccessPool(this.dataContext);
      c = cm.createConnection(providerName, argcol);
      c.rollback();
      return c;
    }
    return this.sharedConnection;
  }

  public void closeConnection(ProviderConnection c)
  {
    // Only connections that openConnection created are closed. Close failures are logged and
    // swallowed.
    if (this.sharedConnection != c && c != null)
    {
      try
      {
        c.closeConnection();
      }
      catch (Exception ex)
      {
        if (dataContext != null && dataContext.getLogger() != null)
        {
          dataContext.getLogger().logMessage(2,
                                     LogCategory.CACHE.forConnection(dataContext.getConnectionId()),
                                     "Closing Sync status DataContext has failed. Error: {0}",
                                     StringUtil.getMessage(ex));
        }
      }
    }
  }

  public String getSourceName()
  {
    return source;
  }

  public String getDestinationName()
  {
    return destination;
  }

  /**
   * One loaded status row. Fields whose column is missing keep null or 0.
   */
  class SyncStatusRow
  {
    public SyncStatusRow()
    {
    }

    public String source;
    public String destination;
    public String query;
    public String other;
    public String replicateId;
    public DateTime lastModTime;
    public DateTime lastRunTime;

    public String status;

    public String info;
    public int affectedRows;
  }

  private boolean ensureTable(ProviderConnection c, boolean create) throws Exception
  {
    // Cached, non-empty metadata short-circuits the metadata lookup.
    if (this.statusTable != null && statusTable.count() != 0)
    {
      return true;
    }
    boolean exists;
    try
    {
      // A failed metadata lookup is logged and treated the same as a missing table.
      ColumnDescriptor[] cols = c.getColumns(tableName.getSchema(), tableName.getTable(),
                                         tableName.getName(), null);
      this.statusTable = new ColumnList(cols);
      exists = this.statusTable.count() > 0;
    }
    catch (Exception ex)
    {
      exists = false;
      if (dataContext != null && dataContext.getLogger() != null)
      {
        dataContext.getLogger().logMessage(2,
                                   LogCategory.CACHE.forConnection(dataContext.getConnectionId()),
                                   "Reading from CDATA_STATUS_TABLE failed. Error:{0}",
                                   StringUtil.getMessage(ex));
      }
    }
    if (create && !exists)
    {

      // The DDL uses bracket-quoted column names, and the table name is rendered by the generator
      // named "Sqlite".
      DatabaseDriver converter = DatabaseDriver.createByName("Sqlite");

      String createTable = "CREATE TABLE " +
          converter.toSql(tableName) + " ([" +
          "_id" + "] " +
          "VARCHAR" + "(255), [" +
          "ReplicateId" + "] " +
          "VARCHAR" + "(255), [" +
          "Source" + "] " +
          "VARCHAR" + "(4000), [" +
          "Destination" + "] " +
          "VARCHAR" + "(4000), [" +
          "Query" + "] " +
          "VARCHAR" + "(4000), [" +
          "LastModTime" + "] " +
          "TIMESTAMP" + ",[" +
          "LastRunTime" + "] " +
          "TIMESTAMP" + ", [" +
          "Status" + "] " +
          "VARCHAR" + "(1), [" +
          "Info" + "] " +
          "VARCHAR" + "(4000), [" +
          "AffectedRows" + "] " +
          "INTEGER" + ",[" +
          "Other" + "] " +
          "VARCHAR" + "(4000))";

      StatementHandle ps = null;
      ResultRowCursor rs = null;
      try
      {
        ps = c.prepareStatement(new NamedHandle(SqlStatement.parse(createTable),
                                                1));
        rs = c.fetchRows(ps, null, 0);
        // After creation the cache is filled by hand to match the DDL, so later calls skip the
        // metadata lookup.
        statusTable = new ColumnList();
        statusTable.addColumn(new ColumnDescriptor("_id",
                                              12, 255));
        statusTable.addColumn(new ColumnDescriptor("ReplicateId",
                                              12, 255));
        statusTable.addColumn(new ColumnDescriptor("Source",
                                              12, 4000));
        statusTable.addColumn(new ColumnDescriptor("Destination",
                                              12, 4000));
        statusTable.addColumn(new ColumnDescriptor("Query",
                                              12, 4000));
        statusTable.addColumn(new ColumnDescriptor("LastModTime",
                                              93, 19));
        statusTable.addColumn(new ColumnDescriptor("LastRunTime",
                                              93, 19));
        statusTable.addColumn(new ColumnDescriptor("Status",
                                              12, 1));
        statusTable.addColumn(new ColumnDescriptor("Info",
                                              12, 4000));
        statusTable.addColumn(new ColumnDescriptor("AffectedRows", java.sql.Types.INTEGER, 10));
        statusTable.addColumn(new ColumnDescriptor("Other",
                                              12, 4000));
        exists = true;
      }
      catch (Exception ex)
      {
        if (dataContext != null && dataContext.getLogger() != null)
        {
          dataContext.getLogger().logMessage(2,
                                     LogCategory.CACHE.forConnection(dataContext.getConnectionId()),
                                     "Creating CDATA_STATUS_TABLE failed. Error:{0}",
                                     StringUtil.getMessage(ex));
        }
        // Creation failures are rethrown, which makes upsert log them and rethrow again.
        throw ex;
      }
      finally
      {

        if (rs != null)
        {
          rs.close();
        }
        if (ps != null)
        {
          ps.reset();
        }
      }
    }
    return exists;
  }

  private boolean rowExists(ProviderConnection c, String rowId) throws Exception
  {
    ResultRowCursor rs = null;
    try
    {
      rs = queryById(c, rowId);
      return rs.isAfterLast();
    }
    catch (Exception ex)
    {
      return false;

    }
    finally
    {

      if (rs != null)
      {
        rs.close();
      }
    }
  }

  /**
   * An empty rowId adds no WHERE clause and so returns every row. If idColumn is neither "_id" nor
   * "ReplicateId", the condition stays null.
   */
  private ResultRowCursor queryById(ProviderConnection c, String rowId) throws Exception
  {
    SqlParameterList params = new SqlParameterList();
    CloneableList<NamedTypeBase> selCols = new CloneableList<NamedTypeBase>();

    selCols.add(new NotNullCriteria());

    SelectQuery select = new SelectQuery(null);
    select.setRoot(tableName);
    select.attachEntries(selCols);

    if (!StringUtil.isEmpty(rowId))
    {
      AbstractUpdateCommand where = null;
      if (StringUtil.equalsIgnoreCase(idColumn, "_id"))
      {
        where = addCondition(null, params, "_id", 12,
                             rowId);
      }
      else if (StringUtil.equalsIgnoreCase(idColumn, "ReplicateId"))
      {
        where = addCondition(null, params, "ReplicateId", 12,
                             rowId);
      }

      select.attachFallback(where);
    }

    DatabaseDriver converter = DatabaseDriver.createDefault();
    converter.applyCommand(select);
    return c.fetchRows(c.prepareStatement(new NamedHandle(SqlStatement.parse(converter.getGeneratedSql()),
                                                          1)), params, 0);
  }

  /**
   * Each non-empty key adds its own equality condition on Source or Destination. An empty key adds
   * no filter.
   */
  private ResultRowCursor queryBySourceDest(ProviderConnection c, String source,
                                           String destination) throws Exception
  {
    SqlParameterList params = new SqlParameterList();
    CloneableList<NamedTypeBase> selCols = new CloneableList<NamedTypeBase>();
    selCols.add(new NotNullCriteria());

    SelectQuery select = new SelectQuery(null);
    select.setRoot(tableName);
    select.attachEntries(selCols);

    if (!StringUtil.isEmpty(source))
    {
      select.detachFallback(addCondition(null, params, "Source", 12,
                                         source));
    }

    if (!StringUtil.isEmpty(destination))
    {
      select.detachFallback(addCondition(null, params, "Destination", 12,
                                         destination));
    }

    DatabaseDriver converter = DatabaseDriver.createDefault();
    converter.applyCommand(select);
    return c.fetchRows(c.prepareStatement(new NamedHandle(SqlStatement.parse(converter.getGeneratedSql()),
                                                          1)), params, 0);
  }

  /**
   * Returns null for null criteria. Otherwise it renders the criteria with default options.
   */
  public static String queryText(SyncCriteria criteria) throws
      Exception
  {
    String query = null;
    if (criteria != null)
    {
      DatabaseDriver converter = DatabaseDriver.createDefault();
      converter.setOptions(DatabaseInfo.DEFAULT);
      query = converter.toSql(criteria);
    }
    return query;
  }

  /**
   * Returns the first value named "_id", compared case-insensitively, or null when there is none.
   */
  public static String extractIdValue(CloneableList<NamedExpression> valList) throws
      Exception
  {
    if (valList != null)
    {
      for (NamedExpression expr : valList)
      {
        if (StringUtil.equalsIgnoreCase(expr.getName(), "_id"))
        {
          return expr.getExpression().getValue().asString((String) null);
        }
      }
    }
    return null;
  }

  /**
   * An explicit _id value wins. Otherwise the id is hashed from the replicate id, source and
   * destination, and the replicate id is computed when it is not passed in.
   */
  public static String computeRowId(SyncCriteria criteria, String idValue, String source,
                                     String destination) throws Exception
  {
    String id = extractIdValue(criteria.getValues());
    if (id == null)
    {
      String replicate = idValue;
      if (replicate == null)
      {
        replicate = computeReplicateId(criteria);
      }
      id = hashId(replicate, source, destination);
    }
    return id;
  }

  public static String hashId(String replicateIdValue, String source,
                               String destination) throws Exception
  {
    // Null source or destination counts as empty, so replicate "R", source null and destination
    // "D" hash the text "RD". A null replicate id joins as the text "null".
    String text = replicateIdValue + (source == null ? "" : source) +
        (destination == null ? "" : destination);

    byte[] data = ConnectionStringParser.md5(StringUtil.toUtf8Bytes(
        text));
    return StringUtil.encodeBase64String(data);
  }

  public static String extractReplicateId(CloneableList<NamedExpression> valList)
  {

    if (valList != null)
    {
      for (NamedExpression expr : valList)
      {
        if (StringUtil.equalsIgnoreCase(expr.getName(), "ReplicateId"))
        {
          return expr.getExpression().getValue().asString((String) null);
        }
      }
    }
    return null;
  }

  /**
   * An explicit ReplicateId value wins. Otherwise the id is the MD5/Base64 of the criteria SQL
   * without its values, so the same query with different values gets the same replicate id.
   */
  public static String computeReplicateId(SyncCriteria criteria) throws
      Exception
  {
    String replicate = null;
    if (criteria != null)
    {
      replicate = extractReplicateId(criteria.getValues());
      if (replicate == null)
      {

        SyncCriteria criteriaNoCol = (SyncCriteria) criteria.clone();
        criteriaNoCol.setValues(new CloneableList<NamedExpression>());

        DatabaseDriver converter = DatabaseDriver.createDefault();
        converter.setOptions(DatabaseInfo.DEFAULT);

        String queryNoCol = converter.toSql(criteriaNoCol);

        replicate = StringUtil.encodeBase64String(ConnectionStringParser.md5(StringUtil
                                                                               .toUtf8Bytes(
                                                                                   queryNoCol)));
      }
    }
    return replicate;
  }

  public static String truncateOrHash(String str) throws Exception
  {
    // Strings of up to 4000 characters, and null or empty ones, come back unchanged. A
    // 4001-character string becomes "MD5:" plus its Base64 digest.
    if (!StringUtil.isEmpty(str) && str.length() > 4000)
    {
      byte[] data = ConnectionStringParser.md5(StringUtil.toUtf8Bytes(
          str));
      return "MD5:" + StringUtil.encodeBase64String(data);
    }
    return str;
  }

  public static String buildKey(CacheConnectionBase source) throws Exception
  {
    // Key names come from the global settings and are lower-cased. A property with no value is
    // stored as "".
    String[] keyProperties = Settings.instance
        .getValues(DriverProperty.KeyProperties);
    Hashtable properties = new Hashtable();
    if (keyProperties != null)
    {
      for (String key : keyProperties)
      {
        properties.put(key.toLowerCase(),
                       StringUtil.orDefault(source.getProperty(key), ""));
      }
    }
    return joinKeys(keyProperties, properties);
  }

  public static String buildConnectionKey(CacheConnectionBase source) throws Exception
  {
    SessionOptions info = source.getSessionOptions(false);
    // A session with no key properties gets a null destination key.
    String[] keyProperties = info.getSettings().keyProperties;

    if (keyProperties == null)
    {
      return null;
    }
    return joinKeys(keyProperties, info.getProperties());
  }

  private static String joinKeys(String[] keys, Hashtable properties)
  {
    if (keys != null && keys.length != 0)
    {
      // Sorting makes the key independent of the order in which the properties are listed. Names
      // are lower-cased to match the map keys, and names missing from the map are skipped.
      keys = StringUtil.sortArray(keys);

      CookieBuilder connBuilder = new CookieBuilder();
      for (String key : keys)
      {
        key = key.toLowerCase();
        if (properties.containsKey(key))
        {
          connBuilder.add(key, (String) properties.get(key));
        }
      }
      String val = connBuilder.build();
      if (val.length() > 4000)
      {
        // Keys over 4000 characters are replaced by the decimal String.hashCode, which can be
        // negative.
        return val.hashCode() + "";
      }
      return val;
    }
    return null;
  }

  private static String derbyUrl(CacheConnectionBase cb) throws CodedException2
  {
    String cnnRandom = cb.getLocationPath();
    // The embedded database sits at the context's location path and is created if it is missing.
    return "jdbc:derby:" + cnnRandom + ";create=true";
  }

  // the shared connection can hold the status table only if it allows DML and CREATE
  private static boolean isSupportsDml(SessionOptions info)
  {
    DataAccessCapabilities staticSettings = info.getSettings();

    boolean hasDml, hasDDl;
    hasDml = staticSettings.supportedOperations != null &&
        (StringUtil.compare(staticSettings.supportedOperations, "INSERT") <= -1 ||
         StringUtil.compare(staticSettings.supportedOperations, "UPDATE") <= -1 ||
         StringUtil.compare(staticSettings.supportedOperations, "DELETE") <= -1) ? false : true;

    hasDDl = staticSettings.supportedOperations != null &&
        (StringUtil.compare(staticSettings.supportedOperations, "CREATE") <= -1) ? false : true;

    return hasDml && hasDDl;
  }

  private static void addParam(CloneableList<NamedTypeBase> vc, SqlParameterList pc,
                               String name, int type, Object value)
  {
    // Parameter names come from the list size, giving p_0, p_1 and so on. addCondition numbers
    // from the same list with a "cp_" prefix, so the two kinds of name never collide.
    String paramName = "p_" + pc.size();
    vc.add(new NamedColumn(name,
                           new NamedValueRef("@" + paramName)));
    pc.add(new SqlParameter(paramName, type, value));
  }

  private static AbstractUpdateCommand addCondition(AbstractUpdateCommand where, SqlParameterList pc, String name, int type,
                                           Object value)
  {
    String paramName = "cp_" + pc.size();
    pc.add(new SqlParameter(paramName, type, value));
    // The first call creates a single equality. Each later call wraps the existing condition and
    // the new equality in an AND.
    if (where == null)
    {
      where = new ComparisonCondition(new NamedColumn(name),
                                      CompareOp.EQUAL, new NamedValueRef("@" + paramName));
    }
    else
    {
      where = new AndCondition(where, LogicalOp.And,
                               new ComparisonCondition(new NamedColumn(name),
          CompareOp.EQUAL, new NamedValueRef("@" + paramName)));
    }
    return where;
  }
}
