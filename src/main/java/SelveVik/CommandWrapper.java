package SelveVik;

/**
 * A cursor over another cursor. A reader (BatchCursor) steps the inner cursor itself; a listener
 * (CatalogColumns, rowFed) is handed each row the reader reads and serves that row. Values are
 * read from the row handed in, else from the inner cursor, and converted with the accessor.
 */
abstract class CommandWrapper implements ResultRowCursor, ThrowingIntSupplier
{
	private final ResultRowCursor inner;
	protected final ValueAccessor accessor;
	private final boolean rowFed;
	private Object[] row;
	private String name;
	private boolean closed;

	CommandWrapper(ResultRowCursor inner, ValueAccessor accessor, boolean rowFed)
	{
		this.inner = inner;
		this.accessor = accessor;
		this.rowFed = rowFed;
	}

	protected ResultRowCursor getInner()
	{
		return inner;
	}

	protected ResultRowCursor getCursor()
	{
		return inner;
	}

	public ValueAccessor getAccessor()
	{
		return accessor;
	}

	/** SharedResultCursor's name for the accessor. */
	public ValueAccessor getStats()
	{
		return getAccessor();
	}

	protected void setRow(Object[] data)
	{
		row = data;
	}

	/** The row the reader hands in. */
	public void readRow(Object[] data)
	{
		setRow(data);
	}

	public void setArguments(Object[] arguments)
	{
		readRow(arguments);
	}

	/** The lookup path the reader serves this listener under. */
	public void setCatalogName(String name) throws Exception
	{
		this.name = name;
	}

	public String getCatalogName()
	{
		return name;
	}

	public void execute(String command) throws Exception
	{
		setCatalogName(command);
	}

	/** The source still delivers rows. */
	public boolean isOpen() throws Exception
	{
		return !closed;
	}

	public boolean isReadOnly() throws Exception
	{
		return isOpen();
	}

	/** Rows read per step; a plain wrapper steps one row at a time. */
	public int batchSize() throws Exception
	{
		return 1;
	}

	@Override
	public int getAsInt() throws Exception
	{
		return batchSize();
	}

	/** Steps the inner cursor (its isAfterLast moves to the next row and tells whether there is one). */
	public boolean advance() throws Exception
	{
		return !rowFed && inner.isAfterLast();
	}

	/** Forward only: there is no step back. */
	@Override
	public boolean moveToPrevious() throws Exception
	{
		return false;
	}

	@Override
	public boolean isAfterLast() throws Exception
	{
		return advance();
	}

	@Override
	public boolean moveToPosition(int column) throws Exception
	{
		return getObject(column) == null;
	}

	/** A listener only forgets its row; a reader closes the cursor it owns. */
	@Override
	public void close() throws Exception
	{
		closed = true;
		row = null;
		if (!rowFed && inner != null)
			inner.close();
	}

	@Override
	public ColumnDescriptor[] getColumns() throws Exception
	{
		return inner.getColumns();
	}

	@Override
	public Object getObject(int column) throws Exception
	{
		if (row != null)
			return column < row.length ? row[column] : null;
		return rowFed ? null : inner.getObject(column);
	}

	@Override
	public Object getValueAt(int column, int dataType) throws Exception
	{
		Object value = getObject(column);
		if (value == null || accessor == null)
			return value;
		return accessor.readIndexed(value, dataType, 0, null);
	}

	@Override
	public int getColumnCount()
	{
		return inner.getColumnCount();
	}

	@Override
	public int getRowCount() throws Exception
	{
		return inner.getRowCount();
	}

	@Override
	public void setListener(RowCursorListener listener)
	{
		inner.setListener(listener);
	}
}
