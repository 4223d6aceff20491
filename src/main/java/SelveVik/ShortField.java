package SelveVik;

/**
 * <p>
 * Short类型。
 * </p>
 * Stored big-endian, as the block size in a FoxPro memo header is.
 */
class ShortField extends ShortColumn implements Operand {
	public ShortField(short value) {
		super(value);
	}

	public ShortField(ShortField value) {
		super(value);
	}

	@Override
	protected RowBase.Column newInstance(boolean withVal) {
		return new ShortField(this);
	}

	@Override
	public int decodeFrom(int pageSize, byte[] data, int offset, RowBase.Column over) throws Exception {
		setValue(Short.valueOf(ByteCodec.readShortBE(data, offset)));
		offset += 2;
		return offset;
	}
}
