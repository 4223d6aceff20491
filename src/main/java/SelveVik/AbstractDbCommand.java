/*
 * Base for database commands that subclasses fill in: connection state, parameter matching,
 * binding to metadata, a connection, a table source and cache options, and execution with a
 * StatusRow of parameters. open, close, register and updateStatus do nothing here and lookup
 * returns null, so a subclass overrides only the hooks it uses.
 */
package SelveVik;

  abstract class AbstractDbCommand {
  public abstract boolean isConnected();

  public abstract boolean accepts(ColumnDescriptor[] params);


  public abstract AbstractDbCommand bind(DatabaseMetaDataImpl meta, ProviderConnection conn, TableSource node, CacheOptions queryOptions);

  public abstract Object execute(String command, StatusRow params) throws Exception;


  public void open() throws Exception {
  }

  public void close() throws Exception {
  }

  public StatusRow lookup(SyncCriteria srh, String command, String history) throws Exception {
    return null;
  }

  public void register(StatusRow entry) throws Exception {
  }

  public void updateStatus(StatusRow entry) throws Exception {
  }


  /**
   * True when both arrays hold the same names in any order: each name of the second array is
   * looked up in a ColumnList built from the first. [a, b] against [b, a] gives true, and
   * different lengths give false at once.
   */
  protected static boolean sameParams(ColumnDescriptor[] preds1, ColumnDescriptor[] preds2) {
    if (preds1.length != preds2.length)
      return false;
    ColumnList buildPlan = new ColumnList(preds1);
    for (int i = 0; i < preds1.length; i++) {
      if (buildPlan.indexOfKey(preds2[i].getName()) < 0)
        return false;
    }
    return true;
  }

  protected static String joinParamNames(ColumnDescriptor[] params) {
    StringBuilder sb = new StringBuilder();
    for (ColumnDescriptor info : params) {
      if (sb.length() > 0)
        sb.append(", ");
      sb.append(info.getName());
    }
    return sb.toString();
  }

  /**
   * When the first moveToPrevious call succeeds, every column of that row is copied and returned,
   * a second successful call throws, and no row gives null. In finally the cursor is closed and
   * the statement reset, each ignoring its own failure so the query's result or exception is what
   * the caller sees.
   */
  protected static Object[] queryOne(ProviderConnection conn, String sql, SqlParameterList params) throws Exception {
    ResultRowCursor reg = null;
    StatementHandle stmt = null;
    try {
      stmt = conn.prepareStatement(new NamedHandle(SqlStatement.parse(sql), 1));
      reg = conn.fetchRows(stmt, params, 0);
      if (reg.moveToPrevious()) {
        Object[] aa = new Object[reg.getColumns().length];
        for (int i = 0; i < aa.length; i++) {
          aa[i] = reg.getObject(i);
        }
        if (reg.moveToPrevious())
          throw new Exception("More than one record retrieved from Server.");
        return aa;
      }
      return null;
    } finally {
      if (reg != null) {
        try {
          reg.close();
        } catch (Exception ex) {
        }
      }
      if (stmt != null) {
        try {
          stmt.reset();
        } catch (Exception ex) {
        }
      }
    }
  }
}
