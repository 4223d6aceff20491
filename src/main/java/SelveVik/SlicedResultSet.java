/*
 * Presents a series of batches of slice queries as one forward-only result. The constructor opens
 * the first batch that yields columns and keeps fetching batches while earlier ones yield none.
 * When the open batch is used up, isAfterLast closes it and pulls the next batch from the session,
 * for as long as the context still holds the query node's table. It also reapplies the saved
 * listener. Columns are fixed by the first batch opened, and close clears the shared key buffer
 * and drops that table.
 */
package SelveVik;

class SlicedResultSet
   implements Cursor3, ResultRowCursor {
	
	private ResultRowCursor cursor;
	
	private SessionApi source;
	
	private boolean ascending;
	
	private TableSource queryNode;
	
	private TopOfChainOperator sortSpec;
	
	private DataAccessModel listener;
	
	private int fetchSize;
	
	private boolean scrollable;
	
	private ColumnDescriptor[] columns;
	
	private RowCursorListener observer;
	
	/**
	 * This one UniqueRowSet is handed to every SlicedResult opened here and is cleared by close.
	 */
	private UniqueRowSet keyBuffer;
	
	private int batchSize;
	
	public SlicedResultSet(SessionApi source, SqlStatement[] slices, TableSource queryNode, boolean ascending, TopOfChainOperator sortSpec, DataAccessModel listener, int fetchSize, boolean scrollable) throws Exception {
		this.source = source;
		this.ascending = ascending;
		this.queryNode = queryNode;
		this.sortSpec = sortSpec;
		this.listener = listener;
		this.fetchSize = fetchSize;
		this.scrollable = scrollable;
		this.keyBuffer = new UniqueRowSet(source.getContext());
		this.batchSize = source.getContext().getQueryOptions().getBatchSize();
		// The loop ends when a batch opens with columns or nextSlices returns null; in the latter
		// case cursor and columns stay null.
		for (SqlStatement[] pending = slices; pending != null && !this.openSlice(pending, true); ) {
			pending = this.nextSlices();
		}
		this.columns = this.cursor == null ? null : this.cursor.getColumns();
	}
	
	/**
	 * All statements' selects go into one composite, and each slice's tree is traced with its
	 * index. The method returns whether a cursor is now set.
	 */
	private boolean openSlice(SqlStatement[] slices, boolean initial) throws Exception {
		CompositeNode selects = new CloneableCriteriaList();
		PacketVisitor tracer = ExecModel.getTracer(this.source.getContext().getSession());
		tracer.visitTextNode("Executing h-sliced query! Composing united result set with slices", OutputCategory.ACTION);
		for (int index = 0; index < slices.length; index++) {
			SqlStatement slice = slices[index];
			selects.addChild(slice.asSelect());
			tracer.visitIntNamed(index, slice.getTree().toString());
		}
		SlicedResult result = new SlicedResult(selects.getChildRowSets(), this.sortSpec, this.listener, this.fetchSize, this.source, this.scrollable, this.keyBuffer, initial, this.batchSize);
		// on the first open a slice without columns is skipped
		this.cursor = initial && result.getColumns() == null ? null : result;
		return this.cursor != null;
	}
	
	/**
	 * Returns null when the context no longer holds the alias's table, or when the session yields
	 * a null or empty array; callers take null to mean no more batches.
	 */
	private SqlStatement[] nextSlices() throws Exception {
		PacketVisitor tracer = ExecModel.getTracer(this.source.getContext().getSession());
		if (!this.source.getContext().hasTable(this.queryNode.getAlias())) {
			tracer.visitTextNode("There are no pending slices", OutputCategory.INFO);
			return null;
		}
		tracer.visitTextNode("Continue with pending slices", OutputCategory.INFO);
		SqlStatement[] t = this.source.openCursor(this.ascending, true, this.queryNode).getStatements();
		return t != null && t.length != 0 ? t : null;
	}
	
	@Override
	public boolean moveToPrevious() throws Exception {
		return false;
	}
	
	@Override
	public boolean isAfterLast() throws Exception {
		// If the current batch reports after-last, this returns true at once. Otherwise the batch
		// is closed and the next one opened, and the loop repeats. When no batch is left, cursor
		// becomes null and the result is false.
		while (this.cursor != null) {
			if (this.cursor.isAfterLast()) {
				return true;
			}
			this.cursor.close();
			this.cursor = null;
			Exception error = null;
			PacketVisitor tracer = ExecModel.getTracer(this.source.getContext().getSession());
			boolean reopened;
			try {
				tracer.visitText("Look for pending slices.");
				SqlStatement[] slices = this.nextSlices();
				reopened = slices != null && this.openSlice(slices, false) && this.cursor != null;
			}  catch (Exception caught) {
				error = caught;
				throw caught;
			} finally {
				// The tracer always gets the error, which is null on success, and a thrown
				// exception is rethrown unchanged.
				tracer.visitError(error, null);
			}
			if (reopened) {
				// A newly opened batch is moved to position -1 and given the listener saved by
				// setListener.
				this.cursor.moveToPosition(-1);
				this.cursor.setListener(this.observer);
			}
		}
		return false;
	}
	
	@Override
	public boolean moveToPosition(int index) throws Exception {
		// Only -1 is handled and other positions return false. If the current batch cannot move,
		// isAfterLast may swap in the next batch, which is then moved to -2.
		if (index == -1) {
			if (this.cursor != null && this.cursor.moveToPosition(index)) {
				return true;
			}
			return this.isAfterLast() && this.cursor != null && this.cursor.moveToPosition(-2);
		}
		return false;
	}
	
	@Override
	public void close() throws Exception {
		this.keyBuffer.clear();
		if (this.cursor != null) {
			this.cursor.close();
			this.cursor = null;
		}
		this.source.getContext().dropTable(this.queryNode.getAlias());
	}
	
	@Override
	public ColumnDescriptor[] getColumns() throws Exception {
		return this.columns;
	}
	
	@Override
	public Object getObject(int index) throws Exception {
		return this.cursor != null ? this.cursor.getObject(index) : null;
	}
	
	@Override
	public Object getValueAt(int row, int column) throws Exception {
		return this.cursor != null ? this.cursor.getValueAt(row, column) : null;
	}
	
	@Override
	public int getColumnCount() {
		return this.columns != null ? this.columns.length : 0;
	}
	
	@Override
	public int getRowCount() throws Exception {
		return this.cursor != null ? this.cursor.getRowCount() : 0;
	}
	
	@Override
	public void setListener(RowCursorListener observer) {
		// The listener is saved so that batches opened later get it too.
		this.observer = observer;
		if (this.cursor != null) {
			this.cursor.setListener(observer);
		}
	}
	
	@Override
	public boolean moveToRow(int value) throws Exception {
		return value == -1;
	}
	
	@Override
	public int rowCount() throws Exception {
		return this.cursor == null ? 0 : this.cursor.getRowCount();
	}
	
	@Override
	public void advance(int count) throws Exception {}
	
	@Override
	public int remaining() throws Exception {
		return 1;
	}
	
	@Override
	public boolean atEnd() throws Exception {
		return this.cursor != null;
	}
	
	@Override
	public boolean hasNext() throws Exception {
		return this.cursor != null;
	}
	
	@Override
	public boolean isClosed() {
		return true;
	}
}
