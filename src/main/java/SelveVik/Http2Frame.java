package SelveVik;

/**
 * An HTTP/2 frame (RFC 9113 section 4.1): a 9-byte header (24-bit payload length, 8-bit type,
 * 8-bit flags, reserved bit and 31-bit stream id), then the payload. The frame classes set the
 * type and payload before calling encode, and read their fields from the payload after decode.
 */
class Http2Frame {

	private int length = 0;
	private int type = 0;
	private int flags = 0;
	private int streamId = 0;
	private byte[] payload = CryptoConfigBase.EMPTY_BYTES;

	public int getLength() { return length; }
	public void setLength(int length) { this.length = length; }
	public int getFrameType() { return type; }
	public void setType(int type) { this.type = type; }
	public void setPacketType(int type) { setType(type); }
	public void setMessageType(int type) { setType(type); }
	public int getFlags() { return flags; }
	public void setFlags(int flags) { this.flags = flags & 0xff; }
	public int getStreamId() { return streamId; }
	public void setStreamId(int streamId) { this.streamId = streamId & 0x7fffffff; }

	public byte[] getPayload() { return payload; }
	public void setPayload(byte[] payload) { this.payload = payload == null ? CryptoConfigBase.EMPTY_BYTES : payload; }
	// The frame classes name the payload body or data as well.
	public byte[] getBody() { return payload; }
	public void setBody(byte[] payload) { setPayload(payload); }
	public byte[] getData() { return payload; }
	public void setData(byte[] payload) { setPayload(payload); }

	public byte[] encode() {
		length = payload.length;
		BinaryPacketBuffer buf = new BinaryPacketBuffer();
		buf.writeMedium(length);
		buf.writeByte(type);
		buf.writeByte(flags);
		buf.writeInt(streamId & 0x7fffffff);
		buf.writeBytes(payload);
		return buf.toByteArray();
	}

	public byte[] toBytes() { return encode(); }

	public void decode(byte[] frame) {
		BinaryPacketBuffer buf = new BinaryPacketBuffer(frame);
		length = buf.readMedium() & 0xffffff;
		type = buf.readByte() & 0xff;
		flags = buf.readByte() & 0xff;
		// The reserved bit is ignored on receipt.
		streamId = buf.readInt() & 0x7fffffff;
		if (length > buf.remaining())
			throw new ProviderException(1, "FRAME_SIZE_ERROR: frame length " + length + " exceeds the " + buf.remaining() + " bytes received.");
		payload = buf.readBytes(length);
	}
}
