package SelveVik;

/**
 * Twofish (Schneier et al., 1998) on 16-byte blocks with 128-, 192- or 256-bit keys (shorter keys
 * are zero-padded to the next of these): expandKey fills the 40 round subkeys and the 4 x 256
 * key-dependent S-box/MDS tables that the block function looks up.
 */
class TwofishCore {
    private static final int[][] Q0_T = {
            { 0x8, 0x1, 0x7, 0xD, 0x6, 0xF, 0x3, 0x2, 0x0, 0xB, 0x5, 0x9, 0xE, 0xC, 0xA, 0x4 },
            { 0xE, 0xC, 0xB, 0x8, 0x1, 0x2, 0x3, 0x5, 0xF, 0x4, 0xA, 0x6, 0x7, 0x0, 0x9, 0xD },
            { 0xB, 0xA, 0x5, 0xE, 0x6, 0xD, 0x9, 0x0, 0xC, 0x8, 0xF, 0x3, 0x2, 0x4, 0x7, 0x1 },
            { 0xD, 0x7, 0xF, 0x4, 0x1, 0x2, 0x6, 0xE, 0x9, 0xB, 0x3, 0x0, 0x8, 0x5, 0xC, 0xA } };
    private static final int[][] Q1_T = {
            { 0x2, 0x8, 0xB, 0xD, 0xF, 0x7, 0x6, 0xE, 0x3, 0x1, 0x9, 0x4, 0x0, 0xA, 0xC, 0x5 },
            { 0x1, 0xE, 0x2, 0xB, 0x4, 0xC, 0x3, 0x7, 0x6, 0xD, 0xA, 0x5, 0xF, 0x9, 0x0, 0x8 },
            { 0x4, 0xC, 0x7, 0x5, 0x1, 0x6, 0x9, 0xA, 0x0, 0xE, 0xD, 0x8, 0x2, 0xB, 0x3, 0xF },
            { 0xB, 0x9, 0x5, 0x1, 0xC, 0x3, 0xD, 0xE, 0x6, 0x4, 0x7, 0xF, 0x2, 0x0, 0x8, 0xA } };
    private static final int[] Q0 = new int[256];
    private static final int[] Q1 = new int[256];
    private static final int[][] MDS = { { 0x01, 0xEF, 0x5B, 0x5B }, { 0x5B, 0xEF, 0xEF, 0x01 }, { 0xEF, 0x5B, 0x01, 0xEF }, { 0xEF, 0x01, 0xEF, 0x5B } };
    private static final int[][] RS = { { 0x01, 0xA4, 0x55, 0x87, 0x5A, 0x58, 0xDB, 0x9E }, { 0xA4, 0x56, 0x82, 0xF3, 0x1E, 0xC6, 0x68, 0xE5 },
            { 0x02, 0xA1, 0xFC, 0xC1, 0x47, 0xAE, 0x3D, 0x19 }, { 0xA4, 0x55, 0x87, 0x5A, 0x58, 0xDB, 0x9E, 0x03 } };

    static {
        for (int x = 0; x < 256; x++) {
            Q0[x] = q(x, Q0_T);
            Q1[x] = q(x, Q1_T);
        }
    }

    private static int ror4(int x, int n) {
        return ((x >>> n) | (x << (4 - n))) & 0xF;
    }

    private static int q(int x, int[][] t) {
        int a0 = x >>> 4, b0 = x & 0xF;
        int a1 = a0 ^ b0;
        int b1 = a0 ^ ror4(b0, 1) ^ ((8 * a0) & 0xF);
        int a2 = t[0][a1], b2 = t[1][b1];
        int a3 = a2 ^ b2;
        int b3 = a2 ^ ror4(b2, 1) ^ ((8 * a2) & 0xF);
        int a4 = t[2][a3], b4 = t[3][b3];
        return (b4 << 4) | a4;
    }

    private static int gfMul(int a, int b, int poly) {
        int r = 0;
        while (b != 0) {
            if ((b & 1) != 0) {
                r ^= a;
            }
            a <<= 1;
            if ((a & 0x100) != 0) {
                a ^= poly;
            }
            b >>>= 1;
        }
        return r;
    }

    private static int mds(int y0, int y1, int y2, int y3) {
        int[] y = { y0, y1, y2, y3 };
        int z = 0;
        for (int i = 0; i < 4; i++) {
            int v = 0;
            for (int j = 0; j < 4; j++) {
                v ^= gfMul(MDS[i][j], y[j], 0x169);
            }
            z |= v << (8 * i);
        }
        return z;
    }

    private static int b(int word, int i) {
        return (word >>> (8 * i)) & 0xFF;
    }

    /** The q-box chain of h for byte position pos, before the MDS matrix. */
    private static int chain(int pos, int y, int[] l, int k) {
        switch (pos) {
            case 0:
                if (k == 4) {
                    y = Q1[y] ^ b(l[3], 0);
                }
                if (k >= 3) {
                    y = Q1[y] ^ b(l[2], 0);
                }
                return Q1[Q0[Q0[y] ^ b(l[1], 0)] ^ b(l[0], 0)];
            case 1:
                if (k == 4) {
                    y = Q0[y] ^ b(l[3], 1);
                }
                if (k >= 3) {
                    y = Q1[y] ^ b(l[2], 1);
                }
                return Q0[Q0[Q1[y] ^ b(l[1], 1)] ^ b(l[0], 1)];
            case 2:
                if (k == 4) {
                    y = Q0[y] ^ b(l[3], 2);
                }
                if (k >= 3) {
                    y = Q0[y] ^ b(l[2], 2);
                }
                return Q1[Q1[Q0[y] ^ b(l[1], 2)] ^ b(l[0], 2)];
            default:
                if (k == 4) {
                    y = Q1[y] ^ b(l[3], 3);
                }
                if (k >= 3) {
                    y = Q0[y] ^ b(l[2], 3);
                }
                return Q0[Q1[Q1[y] ^ b(l[1], 3)] ^ b(l[0], 3)];
        }
    }

    /** The h function on X with the key words l (k of them). */
    private static int h(int x, int[] l, int k) {
        return mds(chain(0, b(x, 0), l, k), chain(1, b(x, 1), l, k), chain(2, b(x, 2), l, k), chain(3, b(x, 3), l, k));
    }

    /** MDS times the vector with y at position pos and zeros elsewhere. */
    private static int mdsColumn(int pos, int y) {
        int z = 0;
        for (int i = 0; i < 4; i++) {
            z |= gfMul(MDS[i][pos], y, 0x169) << (8 * i);
        }
        return z;
    }

    /** Fills the 40 subkeys and the 1024-entry g tables from key (up to 32 bytes). */
    static void expandKey(byte[] key, int[] subkeys, int[] tables) {
        int n = key.length <= 16 ? 16 : key.length <= 24 ? 24 : 32;
        byte[] m = new byte[n];
        System.arraycopy(key, 0, m, 0, Math.min(key.length, n));
        int k = n / 8;
        int[] me = new int[k];
        int[] mo = new int[k];
        int[] s = new int[k];
        for (int i = 0; i < k; i++) {
            me[i] = word(m, 8 * i);
            mo[i] = word(m, 8 * i + 4);
            int sw = 0;
            for (int r = 0; r < 4; r++) {
                int v = 0;
                for (int c = 0; c < 8; c++) {
                    v ^= gfMul(RS[r][c], m[8 * i + c] & 0xFF, 0x14D);
                }
                sw |= v << (8 * r);
            }
            s[k - 1 - i] = sw;
        }
        int rho = 0x01010101;
        for (int i = 0; i < 20; i++) {
            int a = h(2 * i * rho, me, k);
            int bb = Integer.rotateLeft(h((2 * i + 1) * rho, mo, k), 8);
            subkeys[2 * i] = a + bb;
            subkeys[2 * i + 1] = Integer.rotateLeft(a + 2 * bb, 9);
        }
        for (int pos = 0; pos < 4; pos++) {
            for (int x = 0; x < 256; x++) {
                tables[pos * 256 + x] = mdsColumn(pos, chain(pos, x, s, k));
            }
        }
    }

    private static int word(byte[] d, int off) {
        return (d[off] & 0xFF) | ((d[off + 1] & 0xFF) << 8) | ((d[off + 2] & 0xFF) << 16) | ((d[off + 3] & 0xFF) << 24);
    }

    private static void putWord(int v, byte[] d, int off) {
        d[off] = (byte) v;
        d[off + 1] = (byte) (v >>> 8);
        d[off + 2] = (byte) (v >>> 16);
        d[off + 3] = (byte) (v >>> 24);
    }

    private static int g(int x, int[] t) {
        return t[b(x, 0)] ^ t[256 + b(x, 1)] ^ t[512 + b(x, 2)] ^ t[768 + b(x, 3)];
    }

    /** Encrypts the first 16 bytes of block in place. */
    static void encryptBlock(byte[] block, int[] subkeys, int[] tables) {
        int r0 = word(block, 0) ^ subkeys[0];
        int r1 = word(block, 4) ^ subkeys[1];
        int r2 = word(block, 8) ^ subkeys[2];
        int r3 = word(block, 12) ^ subkeys[3];
        for (int round = 0; round < 16; round++) {
            int t0 = g(r0, tables);
            int t1 = g(Integer.rotateLeft(r1, 8), tables);
            int f0 = t0 + t1 + subkeys[2 * round + 8];
            int f1 = t0 + 2 * t1 + subkeys[2 * round + 9];
            r2 = Integer.rotateRight(r2 ^ f0, 1);
            r3 = Integer.rotateLeft(r3, 1) ^ f1;
            int a = r0, c = r1;
            r0 = r2;
            r1 = r3;
            r2 = a;
            r3 = c;
        }
        putWord(r2 ^ subkeys[4], block, 0);
        putWord(r3 ^ subkeys[5], block, 4);
        putWord(r0 ^ subkeys[6], block, 8);
        putWord(r1 ^ subkeys[7], block, 12);
    }

    /** Decrypts the first 16 bytes of block in place. */
    static void decryptBlock(byte[] block, int[] subkeys, int[] tables) {
        int r2 = word(block, 0) ^ subkeys[4];
        int r3 = word(block, 4) ^ subkeys[5];
        int r0 = word(block, 8) ^ subkeys[6];
        int r1 = word(block, 12) ^ subkeys[7];
        for (int round = 15; round >= 0; round--) {
            int a = r2, c = r3;
            r2 = r0;
            r3 = r1;
            r0 = a;
            r1 = c;
            int t0 = g(r0, tables);
            int t1 = g(Integer.rotateLeft(r1, 8), tables);
            int f0 = t0 + t1 + subkeys[2 * round + 8];
            int f1 = t0 + 2 * t1 + subkeys[2 * round + 9];
            r2 = Integer.rotateLeft(r2, 1) ^ f0;
            r3 = Integer.rotateRight(r3 ^ f1, 1);
        }
        putWord(r0 ^ subkeys[0], block, 0);
        putWord(r1 ^ subkeys[1], block, 4);
        putWord(r2 ^ subkeys[2], block, 8);
        putWord(r3 ^ subkeys[3], block, 12);
    }
}
