/*
 * Holds a ticket block and converts it to and from bytes in this order: two ints, a key with a
 * one-byte length, data with a 16-bit length, then the extension list. When enabled is false, read
 * parses no fields and toBytes writes none.
 */
package SelveVik;

class SessionTicketBlock {
    public boolean enabled = true;
    /**
     * 604800 seconds is seven days.
     */
    public int lifetimeSeconds = 604800;
    public int sessionId = 0;
    public byte[] ticketKey = CryptoConfigBase.EMPTY_BYTES;
    public byte[] ticketData = CryptoConfigBase.EMPTY_BYTES;
    public TlsExtensionList payload = new TlsExtensionList();

    public SessionTicketBlock(boolean shouldGenerate) {
        this.enabled = shouldGenerate;
        // The constructor fills sessionId from four random bytes; read replaces it when the block
        // is enabled.
        int val = StringUtil.readInt(CipherEngine.randomBytes(4), 0, 4);
        this.sessionId = val;
    }

    public void setSequence(int sequenceNum) {
        TlsExtension it = payload.findTag(42, true);
        it.setEarlyData(sequenceNum);
    }

    /**
     * pos is a one-element in-out cursor: parsing starts at pos[0], and pos[0] is then advanced by
     * the bytes the buffer consumed so the caller can continue from there.
     */
    public void read(byte[] data, int[] pos) {
        BinaryPacketBuffer in = new BinaryPacketBuffer(data, pos[0], data.length - pos[0]);
        if (this.enabled) {
            this.lifetimeSeconds = in.readInt();
            this.sessionId = in.readInt();
            // readByte gives a signed byte, and only a positive length reads a key; otherwise
            // ticketKey keeps its current value.
            byte keyLength = in.readByte();
            if (keyLength > 0)
                this.ticketKey = in.readBytes(keyLength);
            this.ticketData = in.readBytes(in.readUInt16());
            payload.read(in);
        }
        pos[0] += in.getPosition();
    }

    public byte[] toBytes() {
        BinaryPacketBuffer out = new BinaryPacketBuffer();
        if (this.enabled) {
            out.writeInt(this.lifetimeSeconds);
            out.writeInt(this.sessionId);
            // The key length is written as a single byte, matching the single-byte read.
            out.writeByte(this.ticketKey.length);
            if (this.ticketKey.length > 0)
                out.writeBytes(this.ticketKey);
            out.writeShort(this.ticketData.length);
            out.writeBytes(this.ticketData);
            out.writeBytes(payload.toBytes());
        }
        return out.toByteArray();
    }
}
