/*
 * Stores byte values in a char array addressed by offsets shifted by baseOffset, so every read and
 * write subtracts it before indexing. Multi-byte values are little-endian, one byte per char. The
 * two views start at base + baseOffset and 12 chars further on.
 */
package SelveVik;

class OffsetBuffer {
    private char[] buffer;

    private int base;

    public static int baseOffset = 5439552;

    public OffsetBuffer(int base) {
        // Room for base chars plus two 12-char areas, where the two views begin.
        this.buffer = new char[base + 12 + 12];
        this.base = base;
    }

    public RecordPointer longView() {
        return new RecordPointer(this, this.base + baseOffset);
    }

    public CharCursor shortView() {
        return new CharCursor(this, this.base + baseOffset + 12);
    }

    public char[] readChars(int offset, int count) {
        char[] chars = new char[count];
        for (int j = 0; j < count; j++){
            // Valid offsets run from baseOffset to baseOffset + buffer length - 1; anything else
            // throws ArrayIndexOutOfBoundsException.
            chars[j] = this.buffer[offset + j - baseOffset];
        }
        return chars;
    }

    public void writeChars(int offset, char[] values) {
        for (int j = 0; j < values.length; j++) {
            this.buffer[offset + j - baseOffset] = values[j];
        }
    }

    public char readChar(int offset) {
        return this.buffer[offset - baseOffset];
    }

    public void writeChar(int offset, char value) {
        this.buffer[offset - baseOffset] = value;
    }

    public long readInt(int offset) {
        char x = readChar(offset);
        char b1 = readChar(offset + 1);
        char b2 = readChar(offset + 2);
        char b3 = readChar(offset + 3);
        // + binds tighter than &, so the mask applies to the whole sum after widening, giving 0 to
        // 4294967295. Bytes 0x78, 0x56, 0x34, 0x12 read back as 0x12345678.
        return 0xFFFFFFFFL & (b3 << 24) + (b2 << 16) + (b1 << 8) + x;
    }

    public void writeInt(int offset, long value) {
        // Only the low 32 bits of value are kept; writeInt(o, 0x12345678) stores 0x78 at o and
        // 0x12 at o + 3.
        char b3 = (char)(int)(value >>> 24L & 0xFFL);
        char b2 = (char)(int)(value >>> 16L & 0xFFL);
        char b1 = (char)(int)(value >>> 8L & 0xFFL);
        char x = (char)(int)(value >>> 0L & 0xFFL);
        writeChar(offset, x);
        writeChar(offset + 1, b1);
        writeChar(offset + 2, b2);
        writeChar(offset + 3, b3);
    }

    public int readShort(int offset) {
        char x = readChar(offset);
        char b1 = readChar(offset + 1);
        return 0xFFFF & (b1 << 8) + x;
    }

    public void writeShort(int offset, int value) {
        char b1 = (char)(value >>> 8 & 0xFF);
        char x = (char)(value >>> 0 & 0xFF);
        writeChar(offset, x);
        writeChar(offset + 1, b1);
    }
}
