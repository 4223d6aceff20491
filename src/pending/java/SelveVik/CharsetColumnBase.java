package SelveVik;

/**
 * Memo block of a dBASE IV .DBT file: the marker FF FF 08 00, a little-endian length that counts
 * the 8 header bytes, then the data. Subclasses turn the data into a value and make the empty
 * value for a block without the marker.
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

	private static boolean hasMarker(byte[] data, int offset) {
		return data[offset] == (byte) 0xFF && data[offset + 1] == (byte) 0xFF
				&& data[offset + 2] == (byte) 0x08 && data[offset + 3] == (byte) 0x00;
	}

	@Override
	public int encodeValue(int pageSize, byte[] data, int offset, RowBase.Column over) throws Exception {
		int available = Math.min(pageSize, data.length) - offset;
		if (available < BLOCK_HEADER_SIZE || !hasMarker(data, offset)) {
			value = createEmpty().getValue();
			setLength(0);
			return offset + Math.max(available, 0);
		}
		int code = ByteCodec.readInt(data, offset + 4);
		if (code < BLOCK_HEADER_SIZE) {
			value = createEmpty().getValue();
			setLength(0);
			return offset + BLOCK_HEADER_SIZE;
		}
		setLength(code - BLOCK_HEADER_SIZE);
		// A block read only in part is decoded up to the end of the buffer.
		int take = Math.min(code, available);
		value = decodeValue(data, offset + BLOCK_HEADER_SIZE, take);
		return offset + take;
	}

	@Override
	protected RowBase.Column newInstance(boolean copyValue) throws Exception {
		return duplicate(copyValue);
	}
}
