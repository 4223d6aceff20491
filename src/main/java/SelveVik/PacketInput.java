/*
 * Reads little-endian integers, floats, doubles and strings from an abstract byte source.
 * Subclasses supply the single-byte read, the availability checks and readInto. readFully and
 * readBytes build on readInto, and the fixed-width readers fetch their bytes through readBuffer
 * and assemble them lowest byte first. Short aliases map the protocol code's names onto these
 * readers, and static helpers decode the same layouts from an array at an offset.
 */
package SelveVik;

import java.io.IOException;
import java.nio.charset.Charset;

public abstract class PacketInput {
    private final int bufferSize = 128;
    /**
     * Shared scratch space for reads of up to 128 bytes; its contents are valid only until the
     * next such read.
     */
    private byte[] buffer = new byte[128];

    protected PacketInput() {
    }

    public abstract int read() throws IOException;

    public abstract boolean isAvailable() throws IOException;

    /** The number of bytes left to read. */
    public abstract int available() throws IOException;

    // The protocol code's names for the readers below.
    public boolean hasRemaining() throws IOException { return isAvailable(); }

    public int readByte() throws IOException { return readUnsignedByte(); }

    public int readShort() throws IOException { return readUnsignedShort(); }

    public int readInt16() throws IOException { return readUnsignedShort(); }

    public int readValue() throws IOException { return readUnsignedShort(); }

    public int readInt32() throws IOException { return readInt(); }

    public long readInt64() throws IOException { return readLong(); }

    public int readUInt16() throws IOException { return readUnsignedShort(); }

    public int readUInt24() throws IOException { return readUnsignedInt24(); }

    public static String decode(byte[] data, int offset, int length, Charset charset) throws IOException { return decodeString(data, offset, length, charset); }

    public static int readUInt8(byte[] data, int offset) throws IOException { return unsignedByteAt(data, offset); }

    public static int readUInt24(byte[] data, int offset) throws IOException { return unsignedInt24At(data, offset); }

    public int readFully(byte[] data, int count) throws IOException {
        return readInto(data, 0, count);
    }

    public abstract int readInto(byte[] data, int offset, int length) throws IOException;

    public int readUnsignedByte() throws IOException {
        return (255 & (int) this.readBuffer(1)[0]);
    }

    public int readUnsignedShort() throws IOException {
        byte[] data = this.readBuffer(2);
        // Bytes arrive low byte first: 0x34 then 0x12 yields 0x1234, and the result is always in
        // 0..65535.
        return 0x00ff00 & data[1] << 8 | 255 & data[0];
    }

    public int readUnsignedInt24() throws IOException {
        byte[] data = this.readBuffer(3);
        // Three bytes 0x01, 0x02, 0x03 give 0x030201; the masks stop each byte's sign from
        // spreading into higher bits.
        return 0xff0000 & data[2] << 16 | (0x00ff00 & data[1] << 8) | (255 & data[0]);
    }

    public int readInt() throws IOException {
        byte[] data = this.readBuffer(4);
        // The result is a signed int: a last byte of 0x80 or above makes it negative.
        return (0xff000000 & data[3] << 24) | (0xff0000 & data[2] << 16) | (0x00ff00 & data[1] << 8) | (255 & data[0]);
    }

    public long readLong() throws IOException {
        byte[] data = this.readBuffer(8);
        // The low four bytes are built as an int and masked with 0xffffffffL, so their sign bit
        // does not fill the upper 32 bits of the long.
        return (0xff00000000000000L & (long) data[7] << 56) | (0xff000000000000L & (long) data[6] << 48) | (0xff0000000000L & (long) data[5] << 40) | (0xff00000000L & (long) data[4] << 32) | 0xffffffffL & ((0xff000000 & data[3] << 24) | (0xff0000 & data[2] << 16) | (0x00ff00 & data[1] << 8) | (255 & data[0]));
    }

    public byte[] readBytes(int count) throws IOException {
        byte[] data = new byte[count];
        this.readFully(data, count);
        return data;
    }

    public String readString(int count, Charset charset) throws IOException {
        // The shared buffer is decoded at once, before another read can overwrite it.
        return decodeString(this.readBuffer(count), 0, count, charset);
    }

    public static float bytesToFloat(byte[] data) throws IOException {
        return bytesToFloatAt(data, 0);
    }

    public static float bytesToFloatAt(byte[] data, int offset) throws IOException {
        // Same byte order as readInt, with the bits reinterpreted as an IEEE 754 float; bytes 00
        // 00 80 3F give 1.0f.
        return Float.intBitsToFloat((0xff000000 & data[3 + offset] << 24) | (0xff0000 & data[2 + offset] << 16) | (0x00ff00 & data[1 + offset] << 8) | (255 & data[0 + offset]));
    }

    public static double bytesToDouble(byte[] data) throws IOException {
        return bytesToDoubleAt(data, 0);
    }

    public static double bytesToDoubleAt(byte[] data, int offset) throws IOException {
        // Eight bytes from offset, low byte first, are reinterpreted as an IEEE 754 double.
        return Double.longBitsToDouble(0xffffffffffffffffL & ((0xff00000000000000L & (long) data[7 + offset] << 56) | (0xff000000000000L & (long) data[6 + offset] << 48) | (0xff0000000000L & (long) data[5 + offset] << 40) | (0xff00000000L & (long) data[4 + offset] << 32) | 0xffffffffL & ((0xff000000 & data[3 + offset] << 24) | (0xff0000 & data[2 + offset] << 16) | (0x00ff00 & data[1 + offset] << 8) | (255 & data[0 + offset]))));
    }

    public static int unsignedByteAt(byte[] data, int offset) throws IOException {
        return 255 & data[offset];
    }

    public static int unsignedInt24At(byte[] data, int offset) throws IOException {
        return 0xff0000 & data[2 + offset] << 16 | (0x00ff00 & data[1 + offset] << 8) | (255 & data[0 + offset]);
    }

    public static String decodeString(byte[] data, int offset, int length, Charset charset) throws IOException {
        // A null array yields null rather than an exception; a bad offset, length or charset is
        // rethrown as IOException.
        if (data == null) {
            return null;
        }
        try {
            return new String(data, offset, length, charset);
        } catch (Exception ex) {
            throw new IOException(null, ex);
        }
    }

    // Small reads reuse the shared buffer; larger ones get a fresh array.
    protected byte[] readBuffer(int count) throws IOException {
        // Because a small result is the shared buffer itself, callers must use it before their
        // next read.
        if (count <= 128) {
            this.readFully(this.buffer, count);
            return this.buffer;
        }
        return this.readBytes(count);
    }
}
