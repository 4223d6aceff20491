package SelveVik;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Writes the values of the MySQL client/server protocol: integers little-endian, floating point
 * numbers as IEEE 754 little-endian, text in the given charset. Subclasses keep the bytes.
 */
abstract class BinaryWriter {

    private final byte[] scratch = new byte[8];

    public abstract void write(byte[] data, int offset, int length) throws IOException;

    public abstract byte[] toByteArray() throws IOException;

    public abstract void reset() throws IOException;

    /** Reports a failure of the underlying store as an IOException. */
    protected void fail(Exception e) throws IOException {
        throw (e instanceof IOException) ? (IOException) e : new IOException(e.getMessage(), e);
    }

    public void write(byte[] data) throws IOException {
        write(data, 0, data.length);
    }

    public void writeBytes(byte[] data) throws IOException {
        write(data, 0, data.length);
    }

    public void writeBytes(byte[] data, int offset, int length) throws IOException {
        write(data, offset, length);
    }

    public void writeByte(int value) throws IOException {
        writeLittleEndian(value, 1);
    }

    public void writeInt16(int value) throws IOException {
        writeLittleEndian(value, 2);
    }

    public void writeShort(int value) throws IOException {
        writeInt16(value);
    }

    public void writeInt24(int value) throws IOException {
        writeLittleEndian(value, 3);
    }

    public void writeInt32(int value) throws IOException {
        writeLittleEndian(value, 4);
    }

    public void writeInt(int value) throws IOException {
        writeInt32(value);
    }

    public void writeInt64(long value) throws IOException {
        writeLittleEndian(value, 8);
    }

    public void writeLong(long value) throws IOException {
        writeInt64(value);
    }

    public void writeFloat(float value) throws IOException {
        writeInt32(Float.floatToIntBits(value));
    }

    public void writeDouble(double value) throws IOException {
        writeInt64(Double.doubleToLongBits(value));
    }

    public void writeText(String text, Charset charset) throws IOException {
        write(encode(text, charset));
    }

    public static byte[] encode(String text, Charset charset) {
        return text.getBytes(charset);
    }

    public void write(String text, Charset charset) throws IOException {
        writeText(text, charset);
    }

    public void clear() throws IOException {
        reset();
    }

    /** The bytes are kept in memory, so there is nothing to push further. */
    public void flush() throws IOException {
    }

    private void writeLittleEndian(long value, int count) throws IOException {
        for (int i = 0; i < count; i++) {
            this.scratch[i] = (byte) (value >>> (8 * i));
        }
        write(this.scratch, 0, count);
    }
}
