package SelveVik;

/**
 * Select item for a function call, which also serves as a SelectItem that is always closed.
 */
public class ProjectedRelation extends ColumnReference implements SelectItem {

  public ProjectedRelation(final FunctionCallExpr call, final SqlExpression context, final TableSource domainName) {
    super(call, context, domainName);
  }

  protected ProjectedRelation(final ProjectedRelation item) throws Exception {
    super(item);
  }

  @Override

  protected AbstractSelectItem copyInstance() throws Exception {
    return new ProjectedRelation(this);
  }

  @Override
  public StringBuilder describe(final StringBuilder sb) throws Exception {

    // The SQL text is rendered in the default dialect, whatever dialect the session uses.
    final DatabaseDriver dialect = DatabaseDriver.createDefault();

    final CloneableList<AbstractNode> fns = new CloneableList<>();
    fns.add(getSecondaryBuffer());

    return sb.append(dialect.getSqlFromNodes(fns));

  }

  @Override
  public boolean isClosed() {
    return true;
  }

  @Override
  public ResultColumnInfo getRange(final int from, final int to) {

    final ColumnDescriptor column = super.getRange(from, to);

    // Table and source names are left empty; the names, type and sizes come from the base column.
    return ResultColumnInfo.fromBase(from, "", "", column.getColumnName(), column.getDisplayName(), column);

  }
}
