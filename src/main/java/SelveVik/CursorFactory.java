package SelveVik;

/**
 * Row reader whose header state is a CursorState that keeps only a position.
 */
class CursorFactory extends RowBase {

	private RowBase.RowHeader cursorState;

	public CursorFactory(int columnCount, int valueCount, long headerBase, boolean needsDataOffset, ByteBuffer2 reader, int[] searchOrder) throws Exception {
		super(columnCount, valueCount, headerBase, needsDataOffset, reader, searchOrder);
	}

	public CursorFactory(RowBase h) throws Exception {
		super(h);
	}

	public RowBase.RowHeader getStamp() {
		return cursorState;
	}

	@Override
	protected RowBase.RowHeader createHeader(int columnCount, int valueCount, long headerBase) throws Exception {
		// The created state is kept so getStamp can hand it out later.
		cursorState = this.new CursorState();
		return cursorState;
	}

	@Override
	public int compareRows(TableRow row2) {
		// Orders rows by row count alone; the subtraction can overflow when the counts are far
		// apart.
		return this.getNumber() - row2.getNumber();
	}

	class CursorState extends ByteColumn implements RowBase.RowHeader {

		private int position = 0;

		public CursorState() throws Exception {
			super((byte) 32);
		}

		@Override
		public int computeEncodedSize(int rowCount, RowBase.RowHeader state) {
			return super.computeSize((RowBase.Column) state);
		}

		@Override
		public int readRow(int startOffset, byte[] buffer, int offset, RowBase.RowHeader index) throws Exception {
			return super.encodeValue(startOffset, buffer, offset, (RowBase.Column) index);
		}

		@Override
		public int getNumber() {
			return position;
		}

		@Override
		public void setNumber(int n) throws Exception {
			position = n;
		}

		/**
		 * Length and stamp are not stored: getters return 0 and setters discard the value.
		 */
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
		public void setStamp(long size) {
		}

		@Override
		public boolean isSpecial() {
			return super.getIntValue() == 42;
		}
	}
}
