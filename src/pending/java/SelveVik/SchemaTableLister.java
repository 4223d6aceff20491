package SelveVik;

/**
 * A factory that returns a lister for a virtual table.
 */
public class SchemaTableLister implements ExecutorFactory
{
	/**
	 * Lists only the visible columns of the root table, each named after itself.
	 */
	@Override
	public ColumnList<Expression> plan(PlannerContext ctx, MetadataSource4 source,
							 BaseCommand cmd) throws Exception
	{
		ColumnList<Expression> list = new ColumnList<Expression>();
		DomainName root = cmd.getRoot();

        for (ColumnDescriptor column : source.getColumns(root.getSchema(), root.getTable(), root.getName()))
        {
            String columnName = column.getName();
            if (column.isVisible())
                list.add(new NamedColumn(columnName, columnName));
        }

        return (list);
	}
}
