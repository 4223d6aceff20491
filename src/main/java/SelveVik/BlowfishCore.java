package SelveVik;

import java.math.BigInteger;

/**
 * Blowfish (Schneier, 1993): the key schedule into the 18-entry P-array and the four 256-entry
 * S-boxes, and the 16-round block function on 8-byte blocks (big-endian halves). The initial
 * P-array and S-boxes are the hexadecimal digits of pi after the point, computed once here.
 */
class BlowfishCore {
    private static final int[] PI_WORDS = piWords(18 + 4 * 256);

    /** The first count 32-bit words of the fraction of pi (Machin: pi = 16 atan(1/5) - 4 atan(1/239)). */
    private static int[] piWords(int count) {
        int bits = count * 32 + 64;
        BigInteger one = BigInteger.ONE.shiftLeft(bits);
        BigInteger pi = arctanInverse(5, one).shiftLeft(4).subtract(arctanInverse(239, one).shiftLeft(2));
        BigInteger fraction = pi.subtract(BigInteger.valueOf(3).shiftLeft(bits)).shiftRight(64);
        int[] words = new int[count];
        for (int i = count - 1; i >= 0; i--) {
            words[i] = fraction.intValue();
            fraction = fraction.shiftRight(32);
        }
        return words;
    }

    private static BigInteger arctanInverse(int x, BigInteger one) {
        BigInteger xSquared = BigInteger.valueOf((long) x * x);
        BigInteger term = one.divide(BigInteger.valueOf(x));
        BigInteger sum = term;
        for (int k = 1; term.signum() != 0; k++) {
            term = term.divide(xSquared);
            BigInteger part = term.divide(BigInteger.valueOf(2L * k + 1));
            sum = (k & 1) == 1 ? sum.subtract(part) : sum.add(part);
        }
        return sum;
    }

    private static int f(int x, int[] s0, int[] s1, int[] s2, int[] s3) {
        return ((s0[x >>> 24] + s1[(x >>> 16) & 0xFF]) ^ s2[(x >>> 8) & 0xFF]) + s3[x & 0xFF];
    }

    private static void encryptHalves(int[] lr, int[] p, int[] s0, int[] s1, int[] s2, int[] s3) {
        int l = lr[0];
        int r = lr[1];
        for (int i = 0; i < 16; i++) {
            l ^= p[i];
            r ^= f(l, s0, s1, s2, s3);
            int t = l;
            l = r;
            r = t;
        }
        int t = l;
        l = r;
        r = t;
        r ^= p[16];
        l ^= p[17];
        lr[0] = l;
        lr[1] = r;
    }

    /** The key schedule of key (1 to 56 bytes) into p (18) and s0..s3 (256 each). */
    static void expandKey(byte[] key, int[] p, int[] s0, int[] s1, int[] s2, int[] s3) {
        System.arraycopy(PI_WORDS, 0, p, 0, 18);
        System.arraycopy(PI_WORDS, 18, s0, 0, 256);
        System.arraycopy(PI_WORDS, 18 + 256, s1, 0, 256);
        System.arraycopy(PI_WORDS, 18 + 512, s2, 0, 256);
        System.arraycopy(PI_WORDS, 18 + 768, s3, 0, 256);
        int k = 0;
        for (int i = 0; i < 18; i++) {
            int word = 0;
            for (int j = 0; j < 4; j++) {
                word = (word << 8) | (key[k] & 0xFF);
                k = (k + 1) % key.length;
            }
            p[i] ^= word;
        }
        int[] lr = { 0, 0 };
        for (int i = 0; i < 18; i += 2) {
            encryptHalves(lr, p, s0, s1, s2, s3);
            p[i] = lr[0];
            p[i + 1] = lr[1];
        }
        for (int[] s : new int[][] { s0, s1, s2, s3 }) {
            for (int i = 0; i < 256; i += 2) {
                encryptHalves(lr, p, s0, s1, s2, s3);
                s[i] = lr[0];
                s[i + 1] = lr[1];
            }
        }
    }

    private static int[] load(byte[] block) {
        return new int[] { ((block[0] & 0xFF) << 24) | ((block[1] & 0xFF) << 16) | ((block[2] & 0xFF) << 8) | (block[3] & 0xFF),
                ((block[4] & 0xFF) << 24) | ((block[5] & 0xFF) << 16) | ((block[6] & 0xFF) << 8) | (block[7] & 0xFF) };
    }

    private static void store(int[] lr, byte[] block) {
        for (int i = 0; i < 4; i++) {
            block[i] = (byte) (lr[0] >>> (24 - 8 * i));
            block[4 + i] = (byte) (lr[1] >>> (24 - 8 * i));
        }
    }

    /** Encrypts the first 8 bytes of block in place. */
    static void encryptBlock(byte[] block, int[] p, int[] s0, int[] s1, int[] s2, int[] s3) {
        int[] lr = load(block);
        encryptHalves(lr, p, s0, s1, s2, s3);
        store(lr, block);
    }

    /** Decrypts the first 8 bytes of block in place (the P-array in reverse order). */
    static void decryptBlock(byte[] block, int[] p, int[] s0, int[] s1, int[] s2, int[] s3) {
        int[] lr = load(block);
        int l = lr[0];
        int r = lr[1];
        for (int i = 17; i > 1; i--) {
            l ^= p[i];
            r ^= f(l, s0, s1, s2, s3);
            int t = l;
            l = r;
            r = t;
        }
        int t = l;
        l = r;
        r = t;
        r ^= p[1];
        l ^= p[0];
        lr[0] = l;
        lr[1] = r;
        store(lr, block);
    }
}
