package SelveVik;

/**
 * Wraps a column expression with display metadata; the label defaults to empty and the node is
 * visible by default.
 */
public class ExpressionHolder {
  private ColumnInfo2 expression;
  public String label = "";
  public String description;
  public boolean visible = true;
  // The column's "extension" property: a qualified column read by item reference (AbstractRowSet,
  // MemoryRowSet).
  public String sqlName;

  public ExpressionHolder(ColumnInfo2 expression) {
    this.expression = expression;
  }

  public ColumnInfo2 getExpression() {
    return expression;
  }

  public void setExpression(ColumnInfo2 expression) {
    this.expression = expression;
  }
}
