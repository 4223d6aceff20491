/*
 * Encodes and decodes a QUIC MAX_STREAMS frame: type code 0x12, then the limit as a
 * variable-length integer. readFrom expects the type to be consumed already, while writeTo writes
 * it.
 */
package SelveVik;

// MAX_STREAMS frame carrying a stream count limit.
class MaxStreamsFrame extends QuicFrame 
{
    public long maxStreams;

    public MaxStreamsFrame()
    {
        typeCode = 0x12;
    }

    @Override
    public void readFrom(VarIntBuffer buf)
    {
        maxStreams  = buf.readVarInt();
    }

    @Override
    public void writeTo(VarIntBuffer buf)
    {
    	buf.writeFrameType(typeCode);
    	buf.writeVarInt(maxStreams);
    }

    @Override
    public String toString()
    {
        return "MAX_STREAMS: (" +
                "MaxStreams: " + maxStreams +
               ")";
    }
}
