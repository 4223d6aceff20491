package SelveVik;

/**
 * Represents a QUIC CONNECTION_CLOSE or APPLICATION_CLOSE frame.
 *
 * <p>Sent when the endpoint closes the connection. The application error code
 * and reason phrase provide information about why the connection was closed.</p>
 */
class ConnectionCloseFrame extends QuicFrame {

    /** The QUIC error code identifying the reason for closing. */
    public long errorCode;
    /** The transport-layer frame type that triggered the error (only for QUIC_CLOSE). */
    public int frameType;
    /** Optional human-readable reason for closing the connection. */
    public byte[] reason;

    /**
     * Creates an empty ConnectionCloseFrame to be populated via {@link #readFrom}.
     *
     * @param frameType the frame type (CONNECTION_CLOSE or APPLICATION_CLOSE)
     */
    public ConnectionCloseFrame(int frameType) {
        // Leaves errorCode, frameType and reason at their defaults for readFrom to fill; only 0x1c
        // frames read a frame type.
        this.typeCode = frameType;
    }

    /**
     * Creates a new ConnectionCloseFrame.
     *
     * @param frameType the frame type (CONNECTION_CLOSE or APPLICATION_CLOSE)
     * @param errorCode the QUIC error code identifying the reason for closing
     * @param reason the human-readable reason for closing
     * @param transFrameType the frame type that triggered the error (only for CONNECTION_CLOSE)
     */
    public ConnectionCloseFrame(int frameType, long errorCode, String reason, int transFrameType) {
        this.typeCode = frameType;
        this.errorCode = errorCode;
        this.frameType = transFrameType;
        this.reason = StringUtil.toBytes(reason);
    }

    @Override
    public void readFrom(VarIntBuffer reader) {
        this.errorCode = reader.readVarInt();
        // Only type 0x1c carries the triggering frame type field; any other type goes straight to
        // the reason length.
        if( this.typeCode == 0x1c) { // connection close
            this.frameType = (int) reader.readVarInt();
        }
        // The varint length is cast to int, and exactly that many bytes are read as the reason.
        int reason_phrase_length = (int) reader.readVarInt();
        this.reason = reader.readBytes(reason_phrase_length);
    }

    @Override
    public void writeTo(VarIntBuffer writer) {
        // Any type other than 0x1C is written as 0x1D with no frame type field, so frameType is
        // dropped on this path.
        if( this.typeCode != 0x1C) {
            writer.writeByte(0x1D);
            writer.writeVarInt( this.errorCode);
            writer.writeLengthPrefixedBytes( this.reason);
        } else {
            writer.writeByte(0x1C);
            writer.writeVarInt( this.errorCode);
            writer.writeVarInt(this.frameType);
            writer.writeLengthPrefixedBytes( this.reason);
        }
    }

    @Override
    public boolean isValid() {
        return false; // CONNECTION Close is invalid
    }

    /**
     * Returns a human-readable description of the error code.
     *
     * <p>For QUIC transport errors, maps the error code to a descriptive string.
     * For application-level close, uses the reason phrase if available.</p>
     *
     * @return the error description string
     */
    public String describe() {
        // A non-empty reason always wins over the error code; with no reason, only 0x1C frames map
        // the code to text.
        if( this.reason != null && this.reason.length > 0) {
            return StringUtil.fromBytes(this.reason);
        } else {
            if( this.typeCode != 0x1C)
                return "No error description";
        }
        String desc = "";
        // Codes 0x100 to 0x1FF carry a TLS alert in the low byte: 0x12A gives alert 42.
        if(errorCode >= 0x100 && errorCode <= 0x1FF) {
            int tlsAlert = (int) (errorCode - 0x100L);
            return TlsConstants.alertName(tlsAlert);
        }
        if( errorCode == 0x0)
            desc += "No error";
        else if( errorCode == 0x1)
            desc += "Implementation error";
        else if( errorCode == 0x2)
            desc += "Server refuses a connection";
        else if( errorCode == 0x3)
            desc += "Flow control error";
        else if( errorCode == 0x4)
            desc += "Too many streams opened";
        else if( errorCode == 0x5)
            desc += "Frame received in invalid stream state";
        else if( errorCode == 0x6)
            desc += "Change to final size";
        else if( errorCode == 0x7)
            desc += "Frame encoding error";
        else if( errorCode == 0x8)
            desc += "Error in transport parameters";
        else if( errorCode == 0x9)
            desc += "Too many connection IDs received";
        else if( errorCode == 0xA)
            desc += "Generic protocol violation";
        else if( errorCode == 0xB)
            desc += "Invalid Token received";
        else if( errorCode == 0xC)
            desc += "Application error";
        else if( errorCode == 0xD)
            desc += "CRYPTO data buffer overflowed";
        else if( errorCode == 0xE)
            desc += "Invalid packet protection update";
        else if( errorCode == 0xF)
            desc += "Excessive use of packet protection keys";
        else if( errorCode == 0x10)
            desc += "No viable network path exists";
        else
            desc += "Unknown QUIC error";

        return desc;
    }

    @Override
    public String toString() {
        String s = "CONN_CLOSE("+((this.typeCode==0x1C)?"QUIC":"Application")+"): (ErrCode: "+ errorCode ;
        // A frameType of 0 is left out of the text.
        if( this.frameType > 0 )
            s += ", FrameType: " + frameType;
        if( this.reason != null && this.reason.length > 0) {
            s += ", Reason: " + StringUtil.fromBytes(this.reason);
        } else {
            // With no reason, describe() maps the error code, or gives a fixed text for non-0x1C
            // frames.
            s+=" Description: " + this.describe();
        }
        s += ")";
        return s;
    }
}
