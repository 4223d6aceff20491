package SelveVik;

/**
 * WINDOW_UPDATE frame (RFC 9113 section 6.9): a reserved bit and a 31-bit window size increment.
 */
class Http2WindowUpdateFrame extends Http2Frame {

	private int value = 0;

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	@Override
	public byte[] encode() {
		BinaryPacketBuffer buf = new BinaryPacketBuffer();
		buf.writeInt(value & 0x7fffffff);
		setType(8);
		setPayload(buf.toByteArray());
		return super.encode();
	}

	@Override
	public void decode(byte[] frame) {
		super.decode(frame);
		if (getLength() != 4)
			throw new ProviderException(1, "FRAME_SIZE_ERROR: Received WindowUpdateFrame with length " + getLength() + ".");
		value = new BinaryPacketBuffer(getPayload()).readInt() & 0x7fffffff;
	}
}
