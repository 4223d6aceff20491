package SelveVik;

/**
 * IDEA (Lai and Massey; as in RFC 3058): the 52-subkey schedules and the block function. One
 * routine serves both directions: expandKey gives the encryption subkeys, invertKey the decryption
 * subkeys of the same key.
 */
class IdeaCore {

    private static int mul(int a, int b) {
        a &= 0xFFFF;
        b &= 0xFFFF;
        if (a == 0) {
            return (0x10001 - b) & 0xFFFF;
        }
        if (b == 0) {
            return (0x10001 - a) & 0xFFFF;
        }
        long p = (long) a * b;
        int lo = (int) (p & 0xFFFF);
        int hi = (int) (p >>> 16);
        return (lo - hi + (lo < hi ? 1 : 0)) & 0xFFFF;
    }

    private static int mulInv(int x) {
        x &= 0xFFFF;
        if (x < 2) {
            return x;
        }
        // x^-1 mod 65537, by x^(65537 - 2)
        long result = 1;
        long base = x;
        int e = 0x10001 - 2;
        while (e > 0) {
            if ((e & 1) != 0) {
                result = result * base % 0x10001;
            }
            base = base * base % 0x10001;
            e >>= 1;
        }
        return (int) result & 0xFFFF;
    }

    private static int addInv(int x) {
        return (-x) & 0xFFFF;
    }

    /** The 52 encryption subkeys: eight 16-bit words at a time, the key rotated left 25 bits between. */
    static void expandKey(byte[] key, short[] subkeys) {
        int[] k = new int[52];
        for (int i = 0; i < 8; i++) {
            k[i] = ((key[2 * i] & 0xFF) << 8) | (key[2 * i + 1] & 0xFF);
        }
        for (int i = 8; i < 52; i++) {
            int j = i & 7;
            int base = i - j - 8;
            if (j < 6) {
                k[i] = ((k[base + j + 1] << 9) | (k[base + j + 2] >>> 7)) & 0xFFFF;
            } else if (j == 6) {
                k[i] = ((k[base + 7] << 9) | (k[base] >>> 7)) & 0xFFFF;
            } else {
                k[i] = ((k[base] << 9) | (k[base + 1] >>> 7)) & 0xFFFF;
            }
        }
        for (int i = 0; i < 52; i++) {
            subkeys[i] = (short) k[i];
        }
    }

    /** The 52 decryption subkeys of the key. */
    static void invertKey(byte[] key, short[] subkeys) {
        short[] e = new short[52];
        expandKey(key, e);
        int[] d = new int[52];
        int in = 0;
        int p = 52;
        int t1 = mulInv(e[in++]);
        int t2 = addInv(e[in++]);
        int t3 = addInv(e[in++]);
        int t4 = mulInv(e[in++]);
        d[--p] = t4;
        d[--p] = t3;
        d[--p] = t2;
        d[--p] = t1;
        for (int round = 1; round < 8; round++) {
            t1 = e[in++] & 0xFFFF;
            t2 = e[in++] & 0xFFFF;
            d[--p] = t2;
            d[--p] = t1;
            t1 = mulInv(e[in++]);
            t2 = addInv(e[in++]);
            t3 = addInv(e[in++]);
            t4 = mulInv(e[in++]);
            d[--p] = t4;
            // the middle two change places in the inner rounds
            d[--p] = t2;
            d[--p] = t3;
            d[--p] = t1;
        }
        t1 = e[in++] & 0xFFFF;
        t2 = e[in++] & 0xFFFF;
        d[--p] = t2;
        d[--p] = t1;
        t1 = mulInv(e[in++]);
        t2 = addInv(e[in++]);
        t3 = addInv(e[in++]);
        t4 = mulInv(e[in++]);
        d[--p] = t4;
        d[--p] = t3;
        d[--p] = t2;
        d[--p] = t1;
        for (int i = 0; i < 52; i++) {
            subkeys[i] = (short) d[i];
        }
    }

    /** Runs the 8-byte block (first 8 bytes of block) through IDEA with the given subkeys. */
    static void cipherBlock(byte[] block, short[] subkeys) {
        int x1 = ((block[0] & 0xFF) << 8) | (block[1] & 0xFF);
        int x2 = ((block[2] & 0xFF) << 8) | (block[3] & 0xFF);
        int x3 = ((block[4] & 0xFF) << 8) | (block[5] & 0xFF);
        int x4 = ((block[6] & 0xFF) << 8) | (block[7] & 0xFF);
        int k = 0;
        for (int round = 0; round < 8; round++) {
            x1 = mul(x1, subkeys[k++]);
            x2 = (x2 + subkeys[k++]) & 0xFFFF;
            x3 = (x3 + subkeys[k++]) & 0xFFFF;
            x4 = mul(x4, subkeys[k++]);
            int t0 = mul(subkeys[k++], x1 ^ x3);
            int t1 = mul(subkeys[k++], (t0 + (x2 ^ x4)) & 0xFFFF);
            t0 = (t0 + t1) & 0xFFFF;
            x1 ^= t1;
            x4 ^= t0;
            int tmp = x2 ^ t0;
            x2 = x3 ^ t1;
            x3 = tmp;
        }
        int y1 = mul(x1, subkeys[k++]);
        int y2 = (x3 + subkeys[k++]) & 0xFFFF;
        int y3 = (x2 + subkeys[k++]) & 0xFFFF;
        int y4 = mul(x4, subkeys[k]);
        block[0] = (byte) (y1 >>> 8);
        block[1] = (byte) y1;
        block[2] = (byte) (y2 >>> 8);
        block[3] = (byte) y2;
        block[4] = (byte) (y3 >>> 8);
        block[5] = (byte) y3;
        block[6] = (byte) (y4 >>> 8);
        block[7] = (byte) y4;
    }
}
