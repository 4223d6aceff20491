/*
 * A row whose header is an inner CursorState: a byte column built with 32 that also keeps a row
 * number in memory. createHeader makes that state and stores it in cursorState, so getRowHeader
 * returns the state from the latest createHeader call, or null before any call. Rows order by the
 * difference of their getNumber values.
 */
package SelveVik;

class CursorFactory extends RowBase {

	private RowBase.RowHeader cursorState;

	public CursorFactory(int position, int length, long stamp, boolean ascending, ByteBuffer2 cipher, int[] columnFlags) throws Exception {
		super(position, length, stamp, ascending, cipher, columnFlags);
	}

	public CursorFactory(RowBase h) throws Exception {
		super(h);
	}

	public RowBase.RowHeader getRowHeader() {
		return cursorState;
	}

	@Override
	protected RowBase.RowHeader createHeader(int position, int length, long stamp) throws Exception {
		// The created state is kept so getRowHeader can hand it out later.
		cursorState = this.new CursorState();
		return cursorState;
	}

	@Override
	public int compareRows(TableRow row) {
		// The sign of the result gives the order. For example, numbers 7 and 3 yield 4, so this
		// row sorts after the other, and equal numbers yield 0.
		return this.getNumber() - row.getNumber();
	}

	/**
	 * Length and stamp always read 0, and their setters discard the value. Only the number is
	 * kept.
	 */
	class CursorState extends ByteColumn implements RowBase.RowHeader {

		private int position = 0;

		public CursorState() throws Exception {
			super((byte) 32);
		}

		@Override
		public int computeEncodedSize(int rowCount, RowBase.RowHeader state) {
			// rowCount is ignored. The size comes from the column logic applied to state, which
			// must be a RowBase.Column or the cast throws ClassCastException.
			return super.computeSize((RowBase.Column) state);
		}

		@Override
		public int readRow(int pageSize, byte[] buffer, int offset, RowBase.RowHeader row) throws Exception {
			return super.decodeFrom(pageSize, buffer, offset, (RowBase.Column) row);
		}

		@Override
		public int getNumber() {
			return position;
		}

		@Override
		public void setNumber(int n) throws Exception {
			position = n;
		}

		@Override
		public int getLength() {
			return 0;
		}

		@Override
		public void setLength(int length) throws Exception {
		}

		@Override
		public long getStamp() {
			return 0;
		}

		@Override
		public void setStamp(long value) {
		}

		@Override
		public boolean isDeleted() {
			return super.getIntValue() == 42;
		}
	}
}
