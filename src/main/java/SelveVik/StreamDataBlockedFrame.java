/*
 * QUIC frame of type 0x15 carrying a stream id and a stream data limit, read and written as two
 * variable-length integers.
 */
package SelveVik;

class StreamDataBlockedFrame extends QuicFrame
{
	public long streamId;
	public long maxStreamData;

	public StreamDataBlockedFrame()
	{
		typeCode = 0x15;
	}

	public StreamDataBlockedFrame(long streamId, long maxStreamData)
	{
		typeCode = 0x15;
		this.streamId = streamId;
		this.maxStreamData = maxStreamData;
	}

	@Override
	public void readFrom(VarIntBuffer buffer)
	{
		// The type is not read here, so the buffer must already be past it, while writeTo emits it
		// first.
		streamId = buffer.readVarInt();
		maxStreamData = buffer.readVarInt();
	}

	@Override
	public void writeTo(VarIntBuffer buffer)
	{
		buffer.writeFrameType(0x15);
		buffer.writeVarInt(streamId);
		buffer.writeVarInt(maxStreamData);
	}

	@Override
	public String toString()
	{
		return "STREAM_DATA_BLOCKED: (StreamID: " + streamId + ", MaxStreamData: " + maxStreamData + ")";
	}
}
