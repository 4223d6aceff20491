package SelveVik;

/**
 * Base of the fixed-width binary columns: the value is decoded straight from the record bytes by
 * readValue, and a null value still takes its full width in the record.
 */
abstract class ColumnValueReader extends RowBase.Column implements Cloneable {

	protected ColumnValueReader(ValueType2 type) {
		super(null, type, 8);
	}

	/**
	 * Decodes the value at offset and returns the offset just past it.
	 */
	public abstract int readValue(int length, byte[] buffer, int offset, RowBase.Column over) throws Exception;

	public abstract boolean isFixedWidth();

	@Override
	public int decodeFrom(int pageSize, byte[] data, int offset, RowBase.Column over) throws Exception {
		return readValue(pageSize, data, offset, over);
	}

	@Override
	public boolean isSkippable() {
		return isFixedWidth();
	}

	/**
	 * A field-for-field copy, the value included, as the copy constructors of the other columns
	 * make.
	 */
	@Override
	protected RowBase.Column newInstance(boolean copyValue) throws Exception {
		return (RowBase.Column) clone();
	}
}
