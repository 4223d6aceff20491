/*
 * Output buffer for a bit-level writer. writeBits packs values least-significant-bit first into a
 * 32-bit accumulator and writes them out two bytes at a time, and flushBits writes any leftover
 * bits. read drains the written bytes to a caller and rewinds both positions to zero once
 * everything has been read. The array doubles when writing nears its end.
 */
package SelveVik;

public class InputBuffer {
    /**
     * The starting size sits 20 bytes above limit, which leaves room for the two-byte writes that
     * happen after the limit check.
     */
    protected byte[] buffer = new byte[33068];
    int readPos;
    int writePos;
    int bitBuffer;
    int bitCount;
    int limit = 33048;

    public void reset() {
        this.readPos = 0;
        this.writePos = 0;
        this.bitCount = 0;
    }

    public void grow() {
        byte[] grown = new byte[this.buffer.length * 2];
        System.arraycopy(this.buffer, 0, grown, 0, this.buffer.length);
        this.buffer = grown;
        // limit is always 20 below the array length, so growth keeps the same margin.
        this.limit = this.buffer.length - 20;
    }

    public void flushBits() {
        if (this.writePos == this.buffer.length) {
            this.grow();
        }

        // At most two bytes are written, since writeBits never leaves 16 or more bits pending.
        // Example: with 10 pending bits, both the low byte and the next byte are written.
        if (this.bitCount > 0) {
            this.buffer[this.writePos++] = (byte)this.bitBuffer;
        }

        if (this.bitCount > 8) {
            this.buffer[this.writePos++] = (byte)(this.bitBuffer >> 8);
        }

        this.bitBuffer = 0;
        this.bitCount = 0;
    }

    /**
     * Example: with bitCount 10 and a 7-bit value, bits 10 to 16 are filled and the count becomes
     * 17. Two bytes are written, 1 bit stays in the accumulator, and bitCount becomes 1.
     */
    public void writeBits(int value, int count) {
        this.bitBuffer |= value << this.bitCount;
        this.bitCount += count;
        if (this.bitCount >= 16) {
            // The margin check runs before the write; past the limit the array doubles first.
            if (this.writePos > this.limit) {
                this.grow();
            }

            this.buffer[this.writePos++] = (byte)this.bitBuffer;
            this.buffer[this.writePos++] = (byte)(this.bitBuffer >> 8);
            // The unsigned shift keeps the remaining high bits without sign extension.
            this.bitBuffer >>>= 16;
            this.bitCount -= 16;
        }

    }

    // The names the deflater calls these by.
    public int copyTo(byte[] target, int offset, int length) {
        return read(target, offset, length);
    }

    public void alignToByte() {
        flushBits();
    }

    public void flush() {
        flushBits();
    }

    /** True once the bytes of the last block were all read out, so the next one may be written. */
    public boolean hasRoom() {
        return this.readPos == this.writePos;
    }

    /**
     * Also true after a full read, because read resets writePos to 0.
     */
    public boolean isEmpty() {
        return this.writePos == 0;
    }

    public int read(byte[] target, int offset, int length) {
        // Only one whole pending byte is moved out before copying; fewer than 8 leftover bits stay
        // in the accumulator.
        if (this.bitCount >= 8) {
            this.buffer[this.writePos++] = (byte)this.bitBuffer;
            this.bitBuffer >>>= 8;
            this.bitCount -= 8;
        }

        int count = Math.min(length, this.writePos - this.readPos);
        System.arraycopy(this.buffer, this.readPos, target, offset, count);
        this.readPos += count;
        // Once fully drained, both positions rewind to zero, so the next writes reuse the array
        // from the start.
        if (this.readPos == this.writePos) {
            this.writePos = 0;
            this.readPos = 0;
        }

        return count;
    }
}
