package SelveVik;

/**
 * Memo text of a dBASE III .DBT file: it runs from the start of its block up to the end marker
 * 0x1A 0x1A, over as many 512-byte blocks as it needs. The caller reads with a growing limit until
 * isFull reports that the whole text was read. The memo row reads the block's first byte into its
 * header, so the text is taken from one byte before this value's offset.
 */
class MemoField extends MemoValue {

	private static final byte END_MARK = 0x1A;

	private int limit = 0;
	private boolean full = false;

	public MemoField(CharsetSpec spec) {
		super(spec);
	}

	public MemoField(MemoField source) {
		super(source);
		this.limit = source.limit;
		this.full = source.full;
	}

	/**
	 * Number of bytes the last read was allowed to cover.
	 */
	public void setLimit(int limit) {
		this.limit = limit;
		this.full = false;
	}

	/**
	 * True once the end marker was found, or the file ended before the limit.
	 */
	public boolean isFull() {
		return full;
	}

	@Override
	public int decodeFrom(int pageSize, byte[] data, int offset, RowBase.Column over) throws Exception {
		int end = Math.min(pageSize, data.length);
		if (offset > 0)
			offset--;
		int i = offset;
		while (i < end && data[i] != END_MARK)
			i++;
		// A lone 0x1A is also taken as the end; dBASE III writes two.
		full = i < end || end < limit || limit <= 0;
		setLength(i - offset);
		value = decodeValue(data, offset, i - offset);
		return full && i < end ? Math.min(i + 2, end) : end;
	}

	@Override
	protected RowBase.Column newInstance(boolean copyValue) throws Exception {
		return new MemoField(this);
	}
}
