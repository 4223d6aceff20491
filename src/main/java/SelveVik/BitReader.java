package SelveVik;

/**
 * Bit input of the deflate decoders (RFC 1951 3.1.1): bytes are appended as they arrive and read
 * least significant bit first. A read that needs more bits than are there returns -1 and takes
 * nothing, so the caller can retry once more input was appended.
 */
class BitReader {
    private byte[] data = new byte[0];
    private int pos;
    private int end;
    // Bits taken from data but not yet read, the next one in bit 0.
    private long bitBuffer;
    private int bitCount;

    public BitReader() {
    }

    /** Appends input; bytes not yet read stay in front of it. */
    public void appendBytes(byte[] buf, int offset, int length) {
        if (pos >= end) {
            data = new byte[length];
            System.arraycopy(buf, offset, data, 0, length);
            pos = 0;
            end = length;
            return;
        }
        byte[] joined = new byte[end - pos + length];
        System.arraycopy(data, pos, joined, 0, end - pos);
        System.arraycopy(buf, offset, joined, end - pos, length);
        data = joined;
        end = joined.length;
        pos = 0;
    }

    /** The next count bits (up to 32) without taking them, or -1 when fewer are there. */
    public int peekBits(int count) {
        while (bitCount < count) {
            if (pos >= end) {
                return -1;
            }
            bitBuffer |= (long) (data[pos++] & 0xff) << bitCount;
            bitCount += 8;
        }
        return (int) (bitBuffer & ((1L << count) - 1));
    }

    public void skipBits(int count) {
        bitBuffer >>>= count;
        bitCount -= count;
    }

    /** Takes the next count bits, or returns -1 and takes nothing when fewer are there. */
    public int readBits(int count) {
        int value = peekBits(count);
        if (value >= 0) {
            skipBits(count);
        }
        return value;
    }

    public int readBitsQuiet(int count) {
        return readBits(count);
    }

    /** Bits that can still be read. */
    public int getBitCount() {
        return bitCount + 8 * (end - pos);
    }

    /** Whole bytes that can still be read. */
    public int getAvailableBytes() {
        return (end - pos) + (bitCount >> 3);
    }

    public int available() {
        return getAvailableBytes();
    }

    /** True when all appended bytes were taken in (a few bits may still wait). */
    public boolean isEmpty() {
        return pos >= end;
    }

    /** Drops the bits up to the next byte boundary. */
    public void alignToByte() {
        skipBits(bitCount & 7);
    }

    /** Copies whole bytes, after alignToByte; returns how many there were, up to length. */
    public int readBytes(byte[] out, int offset, int length) {
        int copied = 0;
        while (copied < length && bitCount >= 8) {
            out[offset + copied++] = (byte) bitBuffer;
            skipBits(8);
        }
        int n = Math.min(length - copied, end - pos);
        System.arraycopy(data, pos, out, offset + copied, n);
        pos += n;
        return copied + n;
    }
}
