/*
 * Reads and writes a packet header made of a flags byte, a 4-byte version, then destination and
 * source IDs each prefixed by a one-byte length, and renders the version and IDs in hex.
 */
package SelveVik;

class RoutingPacket extends QuicPacket {
    protected long version = 0L;

    protected byte[] destination = CryptoConfigBase.EMPTY_BYTES;

    protected byte[] source = CryptoConfigBase.EMPTY_BYTES;

    public byte[] getSource() {
        return this.source;
    }

    public byte[] getDestination() {
        return this.destination;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void setSource(byte[] source) {
        this.source = source;
    }

    public void setDestination(byte[] destination) {
        this.destination = destination;
    }

    protected void readFields(VarIntBuffer input) {
        this.flags = input.readByte() & 0xFF;
        // The mask keeps the version an unsigned 32-bit value inside the long.
        this.version = input.readInt() & 0xFFFFFFFFL;
        int destinationLength = input.readByte() & 0xFF;
        // A length byte ranges from 0 to 255; zero gives the shared empty array without reading.
        if (destinationLength == 0) {
            this.destination = CryptoConfigBase.EMPTY_BYTES;
        } else {
            this.destination = input.readBytes(destinationLength);
        }
        int sourceLength = input.readByte() & 0xFF;
        if (sourceLength == 0) {
            this.source = CryptoConfigBase.EMPTY_BYTES;
        } else {
            this.source = input.readBytes(sourceLength);
        }
    }

    protected void writeFields(VarIntBuffer out) {
        out.writeByte(this.flags);
        out.writeInt(this.version);
        // Fields go out in the same order readFields reads them.
        out.writeByte(this.destination.length);
        out.writeBytes(this.destination);
        out.writeByte(this.source.length);
        out.writeBytes(this.source);
    }

    protected void appendDescription(StringBuilder builder) {
        builder.append(
                "Ver(0x" + StringUtil2.toHex(this.version, 4) + "), Src(" +
                        StringUtil.toHex(this.source) + "), Dest(" +
                        StringUtil.toHex(this.destination) + ")");
    }
}
