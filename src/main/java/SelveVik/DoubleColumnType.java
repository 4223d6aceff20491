/*
 * Row column whose value is a Double decoded from eight bytes of a page buffer; it reports itself
 * as skippable and uses Double.MAX_VALUE as its high value.
 */
package SelveVik;

class DoubleColumnType extends RowBase.Column {
	private final static Double NAN_VALUE = new Double(
			Double.NaN);

	private final static Double MAX_DOUBLE = new Double(
			Double.MAX_VALUE);

	public DoubleColumnType() {
		super(null, ValueType2.BOOLEAN, 8);
	}

	public DoubleColumnType(DoubleColumnType input) {
		super(input);
	}

	@Override
	protected RowBase.Column newInstance(boolean isKey)
			throws Exception {
		// isKey is ignored; the new column is made from this one through the copy constructor.
		return new DoubleColumnType(this);
	}

	@Override
	public int decodeFrom(int pageSize, byte[] data, int offset,
			RowBase.Column over) throws Exception {
		// Reads eight bytes at offset and returns the offset just past them, so the caller can
		// decode the next column from there.
		value = new Double(ByteCodec
				.readDouble(data, offset));
		offset += 8;
		return offset;
	}

	@Override
	public boolean isSkippable() {
		return true;
	}

	@Override
	public Object getHighValue() {
		return MAX_DOUBLE;
	}

}
