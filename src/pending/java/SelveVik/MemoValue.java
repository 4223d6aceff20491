package SelveVik;

import java.nio.charset.Charset;

/**
 * Value of one memo block of a FoxPro .FPT file: a big-endian block type and data length (8 bytes)
 * followed by the data, read as text in the memo charset.
 */
class MemoValue extends RowBase.Column {

	protected static final int BLOCK_HEADER_SIZE = 8;
	private static final String HIGH_VALUE = "\uFFFF";

	protected CharsetSpec spec;
	protected Charset charset;
	private int dataLength = 0;

	public MemoValue(CharsetSpec spec) {
		super(null, ValueType2.CHAR, 0);
		this.spec = spec;
		this.charset = spec.getCharset();
	}

	public MemoValue(MemoValue source) {
		super(source);
		this.spec = source.spec;
		this.charset = source.charset;
		this.dataLength = source.dataLength;
	}

	/**
	 * Length of the memo data as the block header gives it, without the header itself.
	 */
	public int length() {
		return dataLength;
	}

	protected void setLength(int value) {
		dataLength = value < 0 ? 0 : value;
	}

	protected Object decodeValue(byte[] data, int offset, int length) {
		return new String(data, offset, length, charset);
	}

	/**
	 * Reads as much of the memo as the buffer holds; length() tells the caller whether a larger
	 * read is needed.
	 */
	@Override
	public int encodeValue(int pageSize, byte[] data, int offset, RowBase.Column over) throws Exception {
		int available = Math.min(pageSize, data.length) - offset;
		if (available < BLOCK_HEADER_SIZE) {
			value = null;
			setLength(0);
			return offset + Math.max(available, 0);
		}
		setLength(ByteCodec.readIntBE(data, offset + 4));
		int take = Math.min(length(), available - BLOCK_HEADER_SIZE);
		value = decodeValue(data, offset + BLOCK_HEADER_SIZE, take);
		return offset + BLOCK_HEADER_SIZE + take;
	}

	@Override
	protected RowBase.Column newInstance(boolean copyValue) throws Exception {
		return new MemoValue(this);
	}

	@Override
	public Object getHighValue() {
		return HIGH_VALUE;
	}
}
