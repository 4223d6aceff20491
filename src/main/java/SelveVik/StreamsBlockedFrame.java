package SelveVik;

/**
 * STREAMS_BLOCKED frame (RFC 9000 section 19.14): type 0x16 for bidirectional and 0x17 for
 * unidirectional streams, carrying the stream limit at which the sender was blocked.
 */
class StreamsBlockedFrame extends QuicFrame
{
	public long maxStreams;

	public StreamsBlockedFrame()
	{
		typeCode = 0x16;
	}

	public StreamsBlockedFrame(boolean unidirectional, long maxStreams)
	{
		typeCode = unidirectional ? 0x17 : 0x16;
		this.maxStreams = maxStreams;
	}

	@Override
	public void readFrom(VarIntBuffer buffer)
	{
		// The frame type has already been read by the caller.
		maxStreams = buffer.readVarInt();
	}

	@Override
	public void writeTo(VarIntBuffer buffer)
	{
		buffer.writeFrameType(typeCode);
		buffer.writeVarInt(maxStreams);
	}

	@Override
	public String toString()
	{
		return "STREAMS_BLOCKED: (" + (typeCode == 0x17 ? "Uni" : "Bidi") + ", MaxStreams: " + maxStreams + ")";
	}
}
