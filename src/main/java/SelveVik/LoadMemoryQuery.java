package SelveVik;

import java.util.Vector;

class LoadMemoryQuery
    extends BaseStatement {

  /**
   * Logs LOADMEMORY at level 128 after the base execution, and only when loadMemory is set.
   */
  @Override
  public void validateStatement() throws Exception {
    super.validateStatement();
    if (cacheEnabled) {
      checkPermission(128, "LOADMEMORY");
    }
  }

  @Override
  public ResultRowCursor executeQuery() throws Exception {
    // Offline, nothing can be loaded from the source: returns an empty result with no columns and
    // does not parse the query.
    if (connBase.isOffline()) {
      return new ResultSetBuilder(connBase, null).fetchRows(new ColumnDescriptor[0],
          new Vector<Vector>()).getResultSet();
    }

    ResultNode c = SqlStatement.parse(
        statement.getText()).getTree();
    CacheQuery target = new CacheQuery(null);
    // The target is named after the parsed command's label.
    target.setTargetTable(TableSource.builder(c.getLabel()).build());

    target.setRootNode(c);

    CacheStatement statement = new CacheStatement(false);
    statement.setConnBase(connBase);
    statement.setDataContext(session.openSession(false));
    statement.setQueryAndBind(new SqlStatement(target));
    // Root level 1 is set before init, so init runs with it.
    statement.setRootLevel(1);
    statement.init();
    return statement.execute(params);
  }

}
