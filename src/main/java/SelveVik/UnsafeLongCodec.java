package SelveVik;

/**
 * An implementation of <code>MemoryAccessor</code> that delegates to <code>StringUtil2</code>.
 */
class UnsafeLongCodec extends MemoryAccessor {
    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToAddress(long address, byte[] b, int off, int len) {
        // Passes the arguments through unchanged; the big-endian byte order comes from
        // StringUtil2.
        StringUtil2.writeLongBigEndian(address, b, off, len);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long readLongFrom(byte[] b, int off, int len) {
        // Reads with the same big-endian order used by writeToAddress, so a value written by one
        // can be read back by the other.
        return StringUtil2.readLong(b, off, len);
    }
}
