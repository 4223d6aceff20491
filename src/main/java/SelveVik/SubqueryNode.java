package SelveVik;

class SubqueryNode extends SqlFunctionExpression
{
  public SubqueryNode(EqualityCondition parent, SqlExpression prev)
  {
    super(parent, prev);
  }

  @Override
  protected ResultColumnInfo bindColumn(QueryExecutionContext context) throws Exception
  {
    Location      location = Location.DEFAULT;

    // Describes the result column with a fixed -1 index, empty names and the default location;
    // only the SQL text and alias come from this node.
    return new ResultColumnInfo(-1, "", "", null, null, toSql(), alias, location.dataType, 0,
       location.columnSize, location.precision, location.scale, false, false, false, true, true, false,
       false, null, null, null);
  }

  @Override
  public void accept(QueryExecutionContext context) throws Exception
  {
    super.accept(context);

    // Can just call accept on the subquery itself.  The functions parameters are all in the subquery.
    getChildren().get(0).accept(context);
  }

  @Override
  protected TreeNode2 evaluate(ElementList valueRow, ResultColumnInfo value, boolean firstOrLastRowOnly) throws Exception
  {
    // Can just call eval on the subquery itself.  The functions parameters are all in the subquery.
    return (getChildren().get(0)).evaluate(valueRow);
  }
}
