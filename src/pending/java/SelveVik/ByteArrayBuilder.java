package SelveVik;

/**
 * A PacketBuffer2 that uses MemoryAccessorImpl for encoding and can start from a copied byte
 * range.
 */
class ByteArrayBuilder extends PacketBuffer2 {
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
    protected MemoryAccessor createEncoder() {
        return new MemoryAccessorImpl();
    }
}
