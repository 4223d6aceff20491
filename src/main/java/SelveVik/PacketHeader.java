package SelveVik;

final class PacketHeader {
    public final byte[] data;
    public final byte type;
    public final int length;

    public PacketHeader(final byte type, final byte[] data) {
        this.type = type;
        this.data = data;
        length = data.length;
    }

    /**
     * Creates a new instance of PacketHeader class
     *
     * @param packetType byte read at offset 3 of the header
     * @param length     Length of the packet including the 4-byte header.
     */
    private PacketHeader(final byte packetType, final int length) {
        type = packetType;
        this.length = length;
        data = new byte[0];
    }

    public static PacketHeader parse(final byte[] input,
                                     final long maxLength) throws Exception {
        // Parse the 4-byte packet header.
        // The MySQL packet length is the 3-byte integer
        // plus 4 bytes for the packet header.
        final int packetLength = PacketInput.readUInt24(input, 0);

        // maxLength limits the payload only, since the header is added after this check.
        if (packetLength < 0 || packetLength > maxLength) {
            throw (SqlExceptions.toSqlException(new ErrorDetails(
                    MessageCatalog.formatMessage("Invalid packet size."))));
        }

        final int packetSeq = PacketInput.readUInt8(input, 3);

        // Byte 3 is the sequence number and is stored as type; length includes the header, so a
        // 10-byte payload gives 14.
        return (new PacketHeader((byte) packetSeq, packetLength + 4));
    }
    
    public static byte increment(byte value) {
        // Wraps through the byte range: 127 becomes -128, and -1 becomes 0.
        return ((byte)(value + 1));
    }
}
