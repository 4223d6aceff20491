package SelveVik;

/**
 * Cursor over a page of cells (ResultCursor): row rowIndex, column n of the result is the page's
 * cell at the same position. Paging hands it the next page through discard.
 */
public class CursorResult extends AbstractRowSet
{
	private ResultCursor page;

	public CursorResult(final DatabaseMetaDataImpl connection, final ResultNode command, final ResultCursor page) {
		super(connection, command);
		this.page = page;
	}

	@Override
	void discard(final Object buffer) throws Exception {
		this.page = (ResultCursor)buffer;
		this.moveToPosition(-1);
	}

	@Override
	public int size3() {
		if (this.page == null) {
			return 0;
		}
		return this.page.size();
	}

	@Override
	public Object getBlank() {
		return this.page;
	}

	@Override
	public void clearCursor(final Object clear) {
		this.page = (ResultCursor)clear;
		super.clearCursor(clear);
	}

	@Override
	public void close() throws Exception {
		if (!this.closed) {
			this.page = null;
			super.close();
		}
	}

	@Override
	protected Object readColumn(final int index) throws Exception {
		return this.page.getCell(this.rowIndex, index);
	}
}
