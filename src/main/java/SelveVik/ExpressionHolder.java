package SelveVik;

/**
 * Wraps a column expression with display metadata; the label defaults to empty and the node is
 * visible by default.
 */
public class ExpressionHolder {
  private ColumnDescriptor expression;
  public String label = "";
  public String description;
  public boolean visible = true;
  // The column's "extension" property: a qualified column read by item reference (AbstractRowSet,
  // MemoryRowSet).
  public String sqlName;

  public ExpressionHolder(ColumnDescriptor expression) {
    this.expression = expression;
  }

  public ColumnDescriptor getExpression() {
    return expression;
  }

  public void setExpression(ColumnDescriptor expression) {
    this.expression = expression;
  }
}
