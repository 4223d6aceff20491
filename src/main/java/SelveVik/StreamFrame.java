/*
 * Holds one STREAM frame: stream id, optional offset and length, payload and an end flag, with the
 * flags kept in the low bits of typeCode on top of base type 8. readFrom and writeTo decide from
 * those bits which fields are present, so typeCode must already be set before readFrom runs.
 */
package SelveVik;

/**
 * Represents a chunk of binary stream data.
 */
class StreamFrame extends QuicFrame {
	public long streamId;
	public long offset;
	public int length;
	public byte[] data;

	public StreamFrame() {
		typeCode = 8;
	}

	public StreamFrame(long streamId, long offset, int length, byte[] data, boolean isEnd) {
		this.streamId = streamId;
		typeCode = 8;

		// Bit 4 marks an offset, 2 a length and 1 the end: offset 0, length 10 and isEnd give
		// 8|4|2|1 = 15, while offset -1, length -1 and no end leave 8.
		if (offset >= 0)
			typeCode |= 4;

		if (length >= 0)
			typeCode |= 2;

		if (isEnd)
			typeCode |= 1;

		this.offset = offset;
		this.length = length;
		this.data = data;
	}

	public boolean hasOffset() {
		return (typeCode & 4) > 0;
	}

	public boolean hasLength() {
		return (typeCode & 2) > 0;
	}

	public boolean isFinished() {
		return (typeCode & 1) > 0;
	}

	public void setFinished(boolean isEnd) {
		if (isEnd)
			typeCode |= 1;
		else
			typeCode &= ~1;
	}

	@Override
	public void readFrom(VarIntBuffer reader) {
		streamId = reader.readVarInt();
		offset = hasOffset() ? reader.readVarInt() : 0;
		// Without the length bit, length becomes -1 and the payload takes the rest of the buffer.
		length = hasLength() ? (int) reader.readVarInt() : -1;

		if (length >= 0)
			data = reader.readBytes(length);
		else
			data = reader.readRemaining();
	}

	@Override
	public void writeTo(VarIntBuffer writer) {
		writer.writeByte(typeCode);
		writer.writeVarInt(streamId);

		if (hasOffset())
			writer.writeVarInt(offset);

		if (hasLength())
			writer.writeVarInt(length);

		writer.writeBytes(data);
	}

	@Override
	public String toString() {
		return "STREAM: (StreamID: " + streamId + "" + ((streamId + offset) >= 0 ? ", Offset: " + offset : "") + ", Length: " + data.length
				+ (isFinished() ? ", Finished" : "") + ")";
	}
}
