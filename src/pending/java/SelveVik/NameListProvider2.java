package SelveVik;

/**
 * Simple QueryExecutor2 that lists the included columns of the target as
 * column expressions.
 */
public class NameListProvider2 implements QueryExecutor2
{

  @Override
  public ColumnList<Expression> execute(QueryConnection conn, MetadataSource4 mds, BaseCommand op)
      throws Exception
  {
    ColumnList<Expression> result = new ColumnList<Expression>();
    DomainName node = op.getDomainName();

    for (ColumnDescriptor cd : mds.getColumns(node.getSchema(), node.getTable(), node.getName()))
    {
      String columnName = cd.getColumnName();

      // Excluded columns are skipped, and each column uses its own name as its alias, in the order
      // the metadata returns them.
      if (cd.isIncluded())
      {
        result.add(new ColumnExpr(columnName, columnName));
      }
    }

    return result;
  }

}
