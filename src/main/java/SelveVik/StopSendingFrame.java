/*
 * Represents a QUIC STOP_SENDING frame, type 0x05, made of a stream ID and an application error
 * code, both stored as variable-length integers in that order.
 */
package SelveVik;

class StopSendingFrame extends QuicFrame
{
    public long streamId, errorCode;
    
    public StopSendingFrame()
    {
        typeCode = 0x05;
    }
    
    public StopSendingFrame(long streamId, long errorCode)
    {
        typeCode = 0x05;
        this.streamId = streamId;
        this.errorCode = errorCode;
    }
    
    @Override
    public void readFrom(VarIntBuffer reader)
    {
        // Reads no frame type, unlike writeTo, so the caller must already have read the type
        // before calling this.
        streamId = reader.readVarInt();
        errorCode = reader.readVarInt();
    }
    
    @Override
    public void writeTo(VarIntBuffer reader)
    {
        // Writes the frame type first, then the two fields in the same order that readFrom reads
        // them back.
        reader.writeFrameType(0x05);
        reader.writeVarInt(streamId);
        reader.writeVarInt(errorCode);
    }
    
    @Override
    public String toString()
    {
        return "STOP_SENDING: (StreamId: " + streamId + ", AppErrorCode: " + errorCode + ")";
    }
}
