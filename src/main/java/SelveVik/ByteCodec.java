package SelveVik;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class ByteCodec {
    /**
     * Each reader wraps the array without copying; start plus the width must lie inside the array
     * or an exception is thrown.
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

    /**
     * Boxing goes through Byte.valueOf, so equal values return the cached instance.
     */
    public static Byte boxByte(byte v) { return v; }

    public static long readLongLE(byte[] arr, int start) {
        return ByteBuffer.wrap(arr, start, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    public static double readDoubleLE(byte[] arr, int start) {
        return ByteBuffer.wrap(arr, start, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
    }
}
