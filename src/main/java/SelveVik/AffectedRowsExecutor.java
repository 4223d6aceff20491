/*
 * Handles a query result by reporting only its affected-row count.
 */
package SelveVik;

class AffectedRowsExecutor
    extends AbstractQueryExecutor {

  @Override
  protected void processResult(ResultRowCursor rs) throws Exception {
    reportAffectedRows(rs);
  }
}
