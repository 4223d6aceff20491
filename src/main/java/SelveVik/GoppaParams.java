package SelveVik;

import java.math.BigInteger;

/**
 * A modulus 2^(32 * (wordCount - 1) + highBit) - c with c given as little-endian 32-bit words; for
 * CodeTables it is the Ed448 group order L = 2^446 - c (14 words, 30 bits in the top one).
 */
class GoppaParams {
    public int wordCount;
    public int highBit;
    public int modulusLength;
    public int[] modulusWords;

    GoppaParams(int wordCount, int wordBits, int length, int[] words) {
        this.wordCount = wordCount;
        this.highBit = wordBits;
        this.modulusLength = length;
        this.modulusWords = words;
    }

    private static BigInteger valueOf(int[] words, int offset, int length) {
        BigInteger v = BigInteger.ZERO;
        for (int i = offset + length - 1; i >= offset; i--) {
            v = v.shiftLeft(32).or(BigInteger.valueOf(words[i] & 0xFFFFFFFFL));
        }
        return v;
    }

    BigInteger modulus() {
        return BigInteger.ONE.shiftLeft(32 * (wordCount - 1) + highBit).subtract(valueOf(modulusWords, 0, modulusLength));
    }

    /** x[offset, offset + length) = itself mod the modulus, as little-endian words. */
    void reduce(int[] x, int length, int offset) {
        BigInteger v = valueOf(x, offset, length).mod(modulus());
        for (int i = 0; i < length; i++) {
            x[offset + i] = v.intValue();
            v = v.shiftRight(32);
        }
    }
}
