/*
 * Builds a key column list for a result node from every column of its root table source in the
 * schema lookup, keeping visible columns only.
 */
package SelveVik;

/**
 * Simple KeyColumnProvider that lists the included columns of the target as
 * column expressions.
 */
public class AllColumnsKeyProvider implements KeyColumnProvider
{

  @Override
  public CloneableList<NamedTypeBase> execute(DatabaseMetaDataImpl conn, SchemaLookup mds, ResultNode op)
      throws Exception
  {
    CloneableList<NamedTypeBase> result = new CloneableList<NamedTypeBase>();
    TableSource node = op.getRoot();

    for (ColumnDescriptor cd : mds.getColumns(node.getSchema(), node.getTable(), node.getName()))
    {
      String columnName = cd.getColumnName();

      // Hidden columns are skipped, so the list is empty when none are visible.
      if (cd.isVisible())
      {
        result.add(new NamedColumn(columnName, columnName));
      }
    }

    return result;
  }

}
