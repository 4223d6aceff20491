package SelveVik;

/**
 * The result of a statement that changes rows: no columns and no rows, only the number of rows
 * changed, which getRowCount reports.
 */
class UpdateCount implements ResultRowCursor {

	private static final ColumnDescriptor[] NO_COLUMNS = new ColumnDescriptor[0];

	private final int count;

	public UpdateCount(int count) {
		this.count = count;
	}

	@Override
	public boolean moveToPrevious() throws Exception {
		return false;
	}

	/** No row is ever available. */
	@Override
	public boolean isAfterLast() throws Exception {
		return false;
	}

	@Override
	public boolean moveToPosition(int column) throws Exception {
		return false;
	}

	@Override
	public void close() throws Exception {
	}

	@Override
	public ColumnDescriptor[] getColumns() throws Exception {
		return NO_COLUMNS;
	}

	@Override
	public Object getObject(int column) throws Exception {
		throw new IndexOutOfBoundsException("An update count has no column " + column);
	}

	@Override
	public Object getValueAt(int column, int dataType) throws Exception {
		return getObject(column);
	}

	@Override
	public int getColumnCount() {
		return 0;
	}

	@Override
	public int getRowCount() throws Exception {
		return count;
	}

	/** There are no rows to fetch, so nothing is ever reported to the listener. */
	@Override
	public void setListener(RowCursorListener listener) {
	}
}
