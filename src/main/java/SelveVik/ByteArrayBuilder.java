package SelveVik;

/**
 * A BinaryPacketBuffer that uses MemoryAccessorImpl for encoding and can start from a copied byte
 * range.
 */
class ByteArrayBuilder extends BinaryPacketBuffer {
    ByteArrayBuilder() {
    }

    ByteArrayBuilder(byte[] data, int offset, int length) {
        this();
        this.append(data, offset, length);
    }

    ByteArrayBuilder(byte[] data) {
        // Copies the whole array; a null array throws.
        this(data, 0, data.length);
    }

    @Override
    protected MemoryAccessor createCodec() {
        return new MemoryAccessorImpl();
    }

    // The builder names callers use for the writes and the copy.
    public void append(byte[] data, int offset, int length) {
        writeBytes(data, offset, length);
    }

    public void append(byte[] data) {
        writeBytes(data);
    }

    public void appendByte(byte b) {
        writeByte(b);
    }

    public byte[] slice(int offset, int length) {
        return copyBytes(offset, length);
    }

    public void write(byte[] data) {
        writeBytes(data);
    }

    public void writeUint8(int value) {
        writeByte(value);
    }

    public void writeUint16(int value) {
        writeUnsignedShort(value);
    }
}
