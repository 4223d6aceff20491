package SelveVik;

import java.io.IOException;

/**
 * A MySQL protocol packet as the client sent it: the 4-byte header (3-byte little-endian payload
 * length and the sequence number) comes first.
 */
public abstract class Packet {

    private int payloadLength;

    private int sequenceId;

    /** Reads the packet header; the stream is then at the first payload byte. */
    protected void readFrom(PacketInput input) throws IOException {
        this.payloadLength = input.readUnsignedInt24();
        this.sequenceId = input.readUnsignedByte();
    }

    public int getPayloadLength() {
        return this.payloadLength;
    }

    public int getSequenceId() {
        return this.sequenceId;
    }
}
