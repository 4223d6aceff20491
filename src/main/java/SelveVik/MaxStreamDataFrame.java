package SelveVik;

/**
 * MAX_STREAM_DATA frame (type 0x11, RFC 9000 section 19.10): the stream ID and the most data the
 * peer may send on that stream, both variable-length integers.
 */
class MaxStreamDataFrame extends QuicFrame
{
	public long streamId;
	public long maxStreamData;

	public MaxStreamDataFrame()
	{
		typeCode = 0x11;
	}

	public MaxStreamDataFrame(long streamId, long maxStreamData)
	{
		typeCode = 0x11;
		this.streamId = streamId;
		this.maxStreamData = maxStreamData;
	}

	@Override
	public void readFrom(VarIntBuffer buffer)
	{
		// The frame type has already been read by the caller.
		streamId = buffer.readVarInt();
		maxStreamData = buffer.readVarInt();
	}

	@Override
	public void writeTo(VarIntBuffer buffer)
	{
		buffer.writeFrameType(typeCode);
		buffer.writeVarInt(streamId);
		buffer.writeVarInt(maxStreamData);
	}

	@Override
	public String toString()
	{
		return "MAX_STREAM_DATA: (StreamID: " + streamId + ", MaxStreamData: " + maxStreamData + ")";
	}
}
