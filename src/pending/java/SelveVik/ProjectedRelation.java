package SelveVik;

/**
 * Select item for a function call, which also serves as a Session3 that is always closed.
 */
public class ProjectedRelation extends ColumnReference implements Session3 {

  public ProjectedRelation(final ExpressionFunction4 call, final SqlExpression context, final QueryNode2 domainName) {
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

    final ColumnList fns = new CloneableList<>();
    fns.add((ExpressionFunction4)getExpression());

    return sb.append(dialect.toSql(fns));

  }

  @Override
  public boolean isClosed() {
    return true;
  }

  @Override
  public ColumnSpec3 getRange(final int from, final int to) {

    final ColumnInfo2 column = super.getRange(from, to);

    // Catalog and schema are left empty; only the column name and data type come from the base
    // column.
    return ColumnSpec3.fromBase(from, "", "", column.getColumnName(), column.getDataType(), column);

  }
}
