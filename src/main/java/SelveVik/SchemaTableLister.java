/*
 * Plans a listing of the root table's columns: it asks the schema lookup for that table's columns
 * and keeps each visible one as a NamedColumn.
 */
package SelveVik;

/**
 * A factory that returns a lister for a virtual table.
 */
public class SchemaTableLister implements ExecutorFactory
{
	@Override
	public CloneableList<NamedTypeBase> plan(DatabaseMetaDataImpl ctx, SchemaLookup source,
							 ResultNode cmd) throws Exception
	{
		CloneableList<NamedTypeBase> list = new CloneableList<NamedTypeBase>();
		TableSource root = cmd.getRoot();

        // Hidden columns are skipped, and each kept column's name fills both NamedColumn
        // arguments.
        for (ColumnDescriptor column : source.getColumns(root.getSchema(), root.getTable(), root.getName()))
        {
            String columnName = column.getColumnName();
            if (column.isVisible())
                list.add(new NamedColumn(columnName, columnName));
        }

        return (list);
	}
}
