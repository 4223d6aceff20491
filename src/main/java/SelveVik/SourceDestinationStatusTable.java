/*
 * Handler for a nine-column status table that records, per source, destination and query, the last
 * modification and run times, a status, info, affected rows and other data. bind returns a new
 * configured instance. lookup reads one row with a parameterized SELECT and wraps it in a
 * StatusRow tied to this handler. execute serves that row's attributes by column position or as
 * computed identifiers, and close drops the table.
 */
package SelveVik;

import java.sql.Types;

class SourceDestinationStatusTable extends AbstractDbCommand {

  /**
   * execute relies on this column order, reading values[0] as Source through values[8] as Other,
   * so reordering the entries breaks those indexes; accepts compares against this array.
   */
  private static ColumnDescriptor[] COLUMNS = {
      new ColumnDescriptor(1, "", "", "", "", "Source", null, Types.VARCHAR,
              4000, -1, -1,
              false, false, false, true, true, false, false,
              null, null, null),
      new ColumnDescriptor(2, "", "", "", "", "Destination", null, Types.VARCHAR,
              4000, -1, -1,
              false, false, false, true, true, false, false,
              null, null, null),
      new ColumnDescriptor(3, "", "", "", "", "Query", null, Types.VARCHAR,
              4000, -1, -1,
              false, false, false, true, true, false, false,
              null, null, null),
      new ColumnDescriptor(4, "", "", "", "", "LastModTime", null, Types.TIMESTAMP,
              20, -1, -1,
              false, false, false, true, true, false, false,
              null, null, null),
      new ColumnDescriptor(5, "", "", "", "", "LastRunTime", null, Types.TIMESTAMP,
              20, -1, -1,
              false, false, false, true, true, false, false,
              null, null, null),
      new ColumnDescriptor(6, "", "", "", "", "Status", null, Types.VARCHAR,
              1, -1, -1,
              false, false, false, true, true, false, false,
              null, null, null),
      new ColumnDescriptor(7, "", "", "", "", "Info", null, Types.VARCHAR,
              4000, -1, -1,
              false, false, false, true, true, false, false,
              null, null, null),
      new ColumnDescriptor(8, "", "", "", "", "AffectedRows", null, Types.INTEGER,
              11, 10, 0,
              false, false, false, true, true, false, false,
              null, null, null),
      new ColumnDescriptor(9, "", "", "", "", "Other", null, Types.VARCHAR,
              4000, -1, -1,
              false, false, false, true, true, false, false,
              null, null, null),
  };

  private TableSource table;
  private CacheConnectionBase connection;
  private ProviderConnection transaction;
  private CacheOptions context;

  @Override
  public boolean isConnected() {
    // True when the latest handler reported by SyncStatusManager is any instance of this class,
    // not necessarily this one.
    return SyncStatusManager.latestHandler() instanceof SourceDestinationStatusTable;
  }

  @Override
  public boolean accepts(ColumnDescriptor [] columns) {
    return sameParams(COLUMNS, columns);
  }

  @Override
  public AbstractDbCommand bind(DatabaseMetaDataImpl connection, ProviderConnection transaction,
                          TableSource destination, CacheOptions context) {
    // The receiver stays unconfigured, and each bind yields its own instance; the connection must
    // be a CacheConnectionBase, or the cast throws ClassCastException.
    SourceDestinationStatusTable card = new SourceDestinationStatusTable();
    card.connection = (CacheConnectionBase) connection;
    card.transaction = transaction;
    card.table = destination;
    card.context = context;
    return card;
  }

  /**
   * Drops the status table.
   */
  @Override
  public void close() throws Exception {
    TableUtils.dropTable(transaction, table, false);
  }

  @Override
  public StatusRow lookup(SyncCriteria criteria, String source, String destination) throws Exception {
    String sql = StringUtil.formatMessage("SELECT {0} FROM {1}", new String[] { joinParamNames(COLUMNS), table.toPlainName() });
    SqlParameterList parameters = new SqlParameterList();
    // Serialized once and bound as @p1 in every WHERE variant below.
    String query = serializeFilter(criteria);
    // Three cases: with both given, a row whose Destination is NULL also matches; with only
    // source, Destination must be NULL; otherwise both must be NULL, so a destination given
    // without a source is ignored.
    if (source != null && destination != null) {
      sql += " WHERE Query = @p1 AND Source = @p2 AND (Destination = @p3 OR Destination IS NULL)";
      parameters.add(new SqlParameter("p1", Types.VARCHAR, query));
      parameters.add(new SqlParameter("p2", Types.VARCHAR, source));
      parameters.add(new SqlParameter("p3", Types.VARCHAR, destination));
    }
    else if (source != null) {
      sql += " WHERE Query = @p1 AND Source = @p2 AND Destination IS NULL";
      parameters.add(new SqlParameter("p1", Types.VARCHAR, query));
      parameters.add(new SqlParameter("p2", Types.VARCHAR, source));
    }
    else {
      sql += " WHERE Query = @p1 AND Source IS NULL AND Destination IS NULL";
      parameters.add(new SqlParameter("p1", Types.VARCHAR, query));
    }
    // With no matching row the result is null; a found row is bound to this handler and to the
    // criteria, so execute can answer for it.
    Object[] data = queryOne(transaction, sql, parameters);
    if (data != null) {
      StatusRow row = new StatusRow(COLUMNS, data);
      row.setHandler(this);
      row.setCriteria(criteria);
      return row;
    }
    return null;
  }

  @Override
  public Object execute(String attribute, StatusRow row) throws Exception {
    // _id hashes the replicate id of the row's criteria with the connection's two keys, so it
    // depends on the connection as well as on the row.
    if (attribute.equals("_id")) {
      String ds = SyncStatusStore.buildKey(connection);
      String destination = SyncStatusStore.buildConnectionKey(connection);
      return SyncStatusStore.hashId(SyncStatusStore.computeReplicateId(row.getCriteria()), ds, destination);
    }
    else if (attribute.equals("ReplicateId")) {
      return SyncStatusStore.computeReplicateId(row.getCriteria());
    }
    else if (attribute.equals("Source")) {
      return row.values[0];
    }
    else if (attribute.equals("Destination")) {
      // A NULL destination reads as this connection's key, in line with lookup, where a NULL
      // Destination also matches a given destination.
      if (row.values[1] == null) {
        return SyncStatusStore.buildConnectionKey(connection);
      }
      else {
        return row.values[1];
      }
    }
    else if (attribute.equals("Query")) {
      return row.values[2];
    }
    else if (attribute.equals("LastModTime")) {
      return row.values[3];
    }
    else if (attribute.equals("LastRunTime")) {
      return row.values[4];
    }
    else if (attribute.equals("Status")) {
      return row.values[5];
    }
    else if (attribute.equals("Info")) {
      return row.values[6];
    }
    else if (attribute.equals("AffectedRows")) {
      return row.values[7];
    }
    else if (attribute.equals("Other")) {
      return row.values[8];
    }
    else {
      // Any other name, including one with different letter case, throws.
      throw new Exception("Unknown status table field.");
    }
  }

  /**
   * Works on a clone whose values are emptied, so the stored text leaves them out and the caller's
   * criteria keeps its values; the text then passes through truncateOrHash.
   */
  private static String serializeFilter(SyncCriteria criteria) throws Exception {
    SyncCriteria criteria2 = (SyncCriteria) criteria.clone();
    criteria2.setValues(new CloneableList<NamedExpression>());
    String filter = SyncStatusStore.queryText(criteria2);
    return SyncStatusStore.truncateOrHash(filter);
  }
}
