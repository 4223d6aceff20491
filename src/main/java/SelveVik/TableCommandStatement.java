package SelveVik;

/**
 * TRUNCATE TABLE: empties the main table (setTable) and keeps its definition.
 */
public class TableCommandStatement extends ResultNode
{
  public TableCommandStatement(SqlNodeVisitor connection)
  {
    super(connection);
  }

  public void accept(ExpressionVisitor serializer) throws Exception
  {
  }

  public Object clone()
  {
    TableCommandStatement temp = new TableCommandStatement(null);
    temp.copyFrom(this);
    return temp;
  }
}
