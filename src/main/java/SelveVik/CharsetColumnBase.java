package SelveVik;

/**
 * Memo block of a dBASE IV .DBT file: the marker FF FF 08 00, a little-endian length that counts
 * the 8 header bytes, then the data. The memo row reads the first three marker bytes into its own
 * columns, so this value starts at the last marker byte. Subclasses turn the data into a value and
 * make the empty value for a block that holds no memo.
 */
abstract class CharsetColumnBase extends MemoValue {

	public CharsetColumnBase(CharsetSpec spec) {
		super(spec);
	}

	public CharsetColumnBase(CharsetColumnBase source) throws Exception {
		super(source);
	}

	protected abstract RowBase.Column createEmpty();

	protected abstract RowBase.Column duplicate(boolean includeData) throws Exception;

	/**
	 * Decodes the data that starts at offset; code is the length stored in the block header.
	 */
	@Override
	protected abstract Object decodeValue(byte[] data, int offset, int code);

	@Override
	public int decodeFrom(int pageSize, byte[] data, int offset, RowBase.Column over) throws Exception {
		int available = Math.min(pageSize, data.length) - offset;
		if (available < BLOCK_HEADER_SIZE || data[offset] != 0) {
			value = createEmpty().getValue();
			setLength(0);
			return offset + Math.max(available, 0);
		}
		int code = ByteCodec.readInt(data, offset + 1);
		if (code < 8) {
			value = createEmpty().getValue();
			setLength(0);
			return offset + BLOCK_HEADER_SIZE;
		}
		setLength(code - 8);
		// A block read only in part is decoded up to the end of the buffer; the code passed on
		// counts the 8 header bytes, as stored.
		int take = Math.min(code - 8, available - BLOCK_HEADER_SIZE);
		value = decodeValue(data, offset + BLOCK_HEADER_SIZE, take + 8);
		return offset + BLOCK_HEADER_SIZE + take;
	}

	@Override
	protected RowBase.Column newInstance(boolean copyValue) throws Exception {
		return duplicate(copyValue);
	}
}
