package SelveVik;

/**
 * A result whose columns are decided by a filter (ThrowingConsumer): the filter sees the result's
 * columns and may rename, replace or leave out some of them. Values are read from the underlying
 * result at the position of the column each resolved column stands for.
 */
class CompositeResultSet extends DelegatingHandler
{
	private final ColumnDescriptor[] columns;

	/** For each resolved column, its position in the underlying result. */
	private final int[] positions;

	public CompositeResultSet(ThrowingConsumer filter, SqlStatement statement, ResultRowCursor result) throws Exception
	{
		super(result);
		ColumnDescriptor[] source = result.getColumns();
		SourceBinding binding = new SourceBinding(statement, source);
		filter.accept(binding);
		columns = binding.resolvedColumns != null ? binding.resolvedColumns : source;
		positions = new int[columns.length];
		for (int i = 0; i < columns.length; i++)
			positions[i] = positionOf(source, columns[i], i);
	}

	/**
	 * The same column object, else the column with the same ordinal (a filter that renames
	 * builds new columns from the old ones), else the same position.
	 */
	private static int positionOf(ColumnDescriptor[] source, ColumnDescriptor column, int index)
	{
		for (int j = 0; j < source.length; j++)
		{
			if (source[j] == column)
				return j;
		}
		for (int j = 0; j < source.length; j++)
		{
			if (source[j].getOrdinal() == column.getOrdinal())
				return j;
		}
		return index;
	}

	@Override
	public ColumnDescriptor[] getColumns() throws Exception
	{
		return columns;
	}

	@Override
	public int getColumnCount()
	{
		return columns.length;
	}

	@Override
	public boolean moveToPosition(int column) throws Exception
	{
		return delegate.moveToPosition(positions[column]);
	}

	@Override
	public Object getObject(int column) throws Exception
	{
		return delegate.getObject(positions[column]);
	}

	@Override
	public Object getValueAt(int column, int dataType) throws Exception
	{
		return delegate.getValueAt(positions[column], dataType);
	}
}
