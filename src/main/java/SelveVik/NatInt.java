package SelveVik;

import java.math.BigInteger;

/**
 * A non-negative multi-word integer that EcCryptoEngine's ECDSA code works on in place: each
 * operation writes its result into a NatInt given by the caller. length is the number of 32-bit
 * words the value takes; 0 stands for the point at infinity when a NatInt is a coordinate.
 */
class NatInt {
    BigInteger value = BigInteger.ZERO;
    int length = 0;

    void set(BigInteger v) {
        value = v;
        length = (v.bitLength() + 31) / 32;
    }

    /** The unsigned big-endian bytes data[offset, offset + count) into dst. */
    static void fromBytes(byte[] data, int offset, int count, NatInt dst) {
        byte[] part = new byte[count];
        System.arraycopy(data, offset, part, 0, count);
        dst.set(new BigInteger(1, part));
    }

    static int bitLength(NatInt a) {
        return a.value.bitLength();
    }

    static boolean isZero(NatInt a) {
        return a.value.signum() == 0;
    }

    static boolean isEqual(NatInt a, NatInt b) {
        return a.value.equals(b.value);
    }

    static boolean isGreaterOrEqual(NatInt a, NatInt b) {
        return a.value.compareTo(b.value) >= 0;
    }

    /** dst = src. */
    static void copy(NatInt dst, NatInt src) {
        dst.value = src.value;
        dst.length = src.length;
    }

    /** dst = a mod m. */
    static void remainder(NatInt a, NatInt m, NatInt dst) {
        dst.set(a.value.mod(m.value));
    }

    /** a = a >> bits, in place. */
    static void shiftRight(NatInt a, int bits) {
        a.set(a.value.shiftRight(bits));
    }

    /** dst = src << bits. */
    static void shiftLeft(NatInt src, int bits, NatInt dst) {
        dst.set(src.value.shiftLeft(bits));
    }

    /** dst = a^-1 mod m (the engine's division by a); temp is scratch the callers pass along. */
    static void divide(NatInt a, NatInt m, NatInt temp, NatInt dst) {
        dst.set(a.value.modInverse(m.value));
        temp.set(BigInteger.ONE);
    }

    /** dst = a * b, not reduced (the caller takes the remainder): the engine's subMod. */
    static void subMod(NatInt a, NatInt b, NatInt dst) {
        dst.set(a.value.multiply(b.value));
    }

    /** dst = a + b, not reduced (the caller takes the remainder): the engine's mulMod. */
    static void mulMod(NatInt a, NatInt b, NatInt dst) {
        dst.set(a.value.add(b.value));
    }
}
