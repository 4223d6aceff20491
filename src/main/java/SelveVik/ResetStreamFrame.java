package SelveVik;

class ResetStreamFrame extends QuicFrame {

    // QUIC
    //   RESET_STREAM Frame {
    //    Type (i) = 0x04,
    //    Stream ID (i),
    //    Application Protocol Error Code (i),
    //    Final Size (i),
    //  }

    public long streamId;

    public long appErrorCode;

    public long finalSize;

    public ResetStreamFrame() {
        // Frame type 0x04 identifies RESET_STREAM.
        typeCode = 4;

    } // ResetStreamFrame

    public ResetStreamFrame(long streamId, long appErrorCode, long finalSize) {
        this();
        this.streamId = streamId;
        this.appErrorCode = appErrorCode;
        this.finalSize = finalSize;
    } // ResetStreamFrame

    @Override
    public void readFrom(VarIntBuffer buffer) {
        // QUIC
        streamId = buffer.readVarInt();
        appErrorCode = buffer.readVarInt();
        finalSize = buffer.readVarInt();
    } // readFrom

    @Override
    public void writeTo(VarIntBuffer buffer) {
        // QUIC
        buffer.writeByte(4);
        buffer.writeVarInt(streamId);
        buffer.writeVarInt(appErrorCode);
        buffer.writeVarInt(finalSize);
    } // writeTo

    @Override
    public String toString() {
        return "RESET_STREAM: (StreamId: " + streamId + ", AppErrorCode: " + appErrorCode + ", FinalSize: " + finalSize + ")";
    } // toString

} // ResetStreamFrame
