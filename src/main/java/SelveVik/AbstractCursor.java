package SelveVik;

/**
 * Base of the expression nodes bound to an expression of the query tree. The column description
 * and the value come from the resolveColumn and evaluateValue hooks of the subclass.
 */
public abstract class AbstractCursor extends AbstractNamedExpr {
  private NamedTypeBase expression;

  protected AbstractCursor(String name, SqlExpression parent) {
    super(name, parent);
  }

  protected void setExpression(NamedTypeBase expression) {
    this.expression = expression;
  }

  public NamedTypeBase getExpression() {
    return expression;
  }

  /** No column is bound here; -1 until a subclass knows its column. */
  public int getStart() {
    return -1;
  }

  public int getEnd() {
    return -1;
  }

  @Override
  protected ResultColumnInfo buildColumnInfo(int nr, int type) {
    return resolveColumn(nr, type);
  }

  /** The column description of the node at position item. */
  protected abstract ResultColumnInfo resolveColumn(int item, int trail);

  /** A column description made from the node's name and SQL text. */
  protected ResultColumnInfo columnAt(int pos) {
    return createPlaceholder(pos);
  }

  @Override
  protected TreeNode2 computeValue(ElementList row) throws Exception {
    return evaluateValue(row);
  }

  protected abstract TreeNode2 evaluateValue(ElementList row) throws Exception;

  /** Evaluates without the cached result. */
  public TreeNode2 evaluateAll(ElementList row) throws Exception {
    return evaluateValue(row);
  }
}
