/*
 * Visits the table sources of a statement; rewriteSelect hands each source to the invoker, with a
 * null first argument, before the base rewrite. walkColumns first marks the clause as TABLE, then
 * starts from a SelectQuery's from items or else from the statement root, if there is one.
 */
package SelveVik;

final class TableRefVisitor extends StatementRewriter {

  private ProcedureInvoker invoker;

  public TableRefVisitor(ProcedureInvoker invoker) {
    this.invoker = invoker;
  }

  /**
   * Walks the table references of the statement.
   */
  public void walkColumns(ResultNode statement) throws Exception {
    this.clauseType = ClauseType.TABLE;
    if (statement instanceof SelectQuery) {
      rewriteList(((SelectQuery)statement).getFromItems());
    }
    else if (statement.getRoot() != null) {
      rewriteSelect(statement.getRoot());
    }
  }

  @Override
  protected TableSource rewriteSelect(TableSource select) throws Exception {
    invoker.invoke(null, select);
    return super.rewriteSelect(select);
  }
}
