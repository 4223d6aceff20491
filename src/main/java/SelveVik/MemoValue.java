package SelveVik;

import java.nio.charset.Charset;

/**
 * Value of one memo block of a FoxPro .FPT file. The block starts with a big-endian type and data
 * length (8 bytes) followed by the data; the memo row reads the first three bytes of the type into
 * its own columns, so this value starts at the last byte of the type.
 */
class MemoValue extends RowBase.Column {

	/** Size of the block header part this value reads: the type's last byte and the length. */
	protected static final int BLOCK_HEADER_SIZE = 5;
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
	public int decodeFrom(int pageSize, byte[] data, int offset, RowBase.Column over) throws Exception {
		int available = Math.min(pageSize, data.length) - offset;
		if (available < BLOCK_HEADER_SIZE) {
			value = null;
			setLength(0);
			return offset + Math.max(available, 0);
		}
		setLength(ByteCodec.readIntBE(data, offset + 1));
		int take = Math.min(length(), available - BLOCK_HEADER_SIZE);
		value = decodeValue(data, offset + BLOCK_HEADER_SIZE, take);
		return offset + BLOCK_HEADER_SIZE + take;
	}

	@Override
	protected RowBase.Column newInstance(boolean copyValue) throws Exception {
		return new MemoValue(this);
	}

	/**
	 * A memo starts out null and must still be read.
	 */
	@Override
	public boolean isSkippable() {
		return true;
	}

	@Override
	public Object getHighValue() {
		return HIGH_VALUE;
	}
}
