/*
 * Static helpers that decode fixed-width integers and doubles from a byte array at a given offset,
 * in little- or big-endian order, and parse two-character hexadecimal bytes. The short-named
 * variants forward to the little-endian readers.
 */
package SelveVik;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class ByteCodec {
    /**
     * wrap with offset and length puts the position at start, so the getter reads exactly those
     * bytes, and a range past the array end throws IndexOutOfBoundsException. Bytes 01 00 00 00
     * read as 1 here and as 16777216 big-endian.
     */
    public static int readIntLE(byte[] arr, int start) {
        return ByteBuffer.wrap(arr, start, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }
    public static int readIntBE(byte[] arr, int start) {
        return ByteBuffer.wrap(arr, start, 4).order(ByteOrder.BIG_ENDIAN).getInt();
    }

    public static short readShortLE(byte[] arr, int start) {
        return ByteBuffer.wrap(arr, start, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }
    public static short readShortBE(byte[] arr, int start) {
        return ByteBuffer.wrap(arr, start, 2).order(ByteOrder.BIG_ENDIAN).getShort();
    }

    public static Byte boxByte(byte v) { return v; }

    public static long readLongLE(byte[] arr, int start) {
        return ByteBuffer.wrap(arr, start, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    public static double readDoubleLE(byte[] arr, int start) {
        return ByteBuffer.wrap(arr, start, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
    }

    /**
     * Shorter names for the little-endian readers: xBase stores its binary fields little-endian.
     */
    public static int readInt(byte[] arr, int start) { return readIntLE(arr, start); }
    public static short readShort(byte[] arr, int start) { return readShortLE(arr, start); }
    public static long readLong(byte[] arr, int start) { return readLongLE(arr, start); }
    public static double readDouble(byte[] arr, int start) { return readDoubleLE(arr, start); }
    public static Byte decode(byte v) { return boxByte(v); }

    /**
     * The byte written as two hex digits at start, either case; a digit that is not hex counts
     * as 0.
     */
    public static byte parseHexByte(byte[] arr, int start) {
        // The high digit is shifted four bits and OR-ed with the low one: "4f" gives 0x4F, and
        // "ff" gives 255, which the byte cast turns into -1.
        return (byte) ((hexValue(arr[start]) << 4) | hexValue(arr[start + 1]));
    }

    public static byte hexToByte(byte[] arr, int start) {
        return parseHexByte(arr, start);
    }

    private static int hexValue(byte c) {
        // Masking keeps negative bytes in 0..255 before the char cast; Character.digit returns -1
        // for non-hex characters.
        int v = Character.digit((char) (c & 0xFF), 16);
        return v < 0 ? 0 : v;
    }
}
