package SelveVik;

/**
 * Rijndael with 128-, 192- and 256-bit blocks and keys (the AES proposal; AES is the 128-bit block
 * case). A schedule holds Nb * (Nr + 1) words, at most 120; the state is column-major as in
 * FIPS 197 (byte r of column c at r + 4c).
 */
class RijndaelCore {
    private static final int[] SBOX = new int[256];
    private static final int[] INV_SBOX = new int[256];

    static {
        int p = 1, q = 1;
        do {
            p = (p ^ (p << 1) ^ ((p & 0x80) != 0 ? 0x1B : 0)) & 0xFF;
            q ^= q << 1;
            q ^= q << 2;
            q ^= q << 4;
            q &= 0xFF;
            if ((q & 0x80) != 0) {
                q ^= 0x09;
            }
            int x = q ^ rotl8(q, 1) ^ rotl8(q, 2) ^ rotl8(q, 3) ^ rotl8(q, 4);
            SBOX[p] = (x ^ 0x63) & 0xFF;
        } while (p != 1);
        SBOX[0] = 0x63;
        for (int i = 0; i < 256; i++) {
            INV_SBOX[SBOX[i]] = i;
        }
    }

    private static int rotl8(int x, int n) {
        return ((x << n) | (x >>> (8 - n))) & 0xFF;
    }

    private static int xtime(int b) {
        return ((b << 1) ^ ((b & 0x80) != 0 ? 0x1B : 0)) & 0xFF;
    }

    private static int mul(int a, int b) {
        int r = 0;
        while (b != 0) {
            if ((b & 1) != 0) {
                r ^= a;
            }
            a = xtime(a);
            b >>>= 1;
        }
        return r;
    }

    private static int subWord(int w) {
        return (SBOX[w >>> 24] << 24) | (SBOX[(w >>> 16) & 0xFF] << 16) | (SBOX[(w >>> 8) & 0xFF] << 8) | SBOX[w & 0xFF];
    }

    /**
     * Expands key (16, 24 or 32 bytes) for a blockBytes-byte block (16, 24 or 32) into the
     * encryption schedule and the decryption schedule (the same words, used in reverse order), and
     * returns the number of rounds.
     */
    static int expandKey(byte[] key, int blockBytes, int[] encSchedule, int[] decSchedule) {
        int nk = key.length / 4;
        int nb = blockBytes / 4;
        int nr = Math.max(nk, nb) + 6;
        int total = nb * (nr + 1);
        int[] w = new int[total];
        for (int i = 0; i < nk; i++) {
            w[i] = ((key[4 * i] & 0xFF) << 24) | ((key[4 * i + 1] & 0xFF) << 16) | ((key[4 * i + 2] & 0xFF) << 8) | (key[4 * i + 3] & 0xFF);
        }
        int rcon = 1;
        for (int i = nk; i < total; i++) {
            int t = w[i - 1];
            if (i % nk == 0) {
                t = subWord((t << 8) | (t >>> 24)) ^ (rcon << 24);
                rcon = xtime(rcon);
            } else if (nk > 6 && i % nk == 4) {
                t = subWord(t);
            }
            w[i] = w[i - nk] ^ t;
        }
        System.arraycopy(w, 0, encSchedule, 0, total);
        System.arraycopy(w, 0, decSchedule, 0, total);
        return nr;
    }

    private static int[] shifts(int nb) {
        return nb == 8 ? new int[] { 0, 1, 3, 4 } : new int[] { 0, 1, 2, 3 };
    }

    private static void addRoundKey(int[] s, int[] w, int round, int nb) {
        for (int c = 0; c < nb; c++) {
            int k = w[round * nb + c];
            s[4 * c] ^= k >>> 24;
            s[4 * c + 1] ^= (k >>> 16) & 0xFF;
            s[4 * c + 2] ^= (k >>> 8) & 0xFF;
            s[4 * c + 3] ^= k & 0xFF;
        }
    }

    private static void shiftRows(int[] s, int nb, boolean inverse) {
        int[] sh = shifts(nb);
        int[] t = new int[nb];
        for (int r = 1; r < 4; r++) {
            for (int c = 0; c < nb; c++) {
                int from = inverse ? (c - sh[r] + nb) % nb : (c + sh[r]) % nb;
                t[c] = s[r + 4 * from];
            }
            for (int c = 0; c < nb; c++) {
                s[r + 4 * c] = t[c];
            }
        }
    }

    private static void mixColumns(int[] s, int nb, boolean inverse) {
        for (int c = 0; c < nb; c++) {
            int a0 = s[4 * c], a1 = s[4 * c + 1], a2 = s[4 * c + 2], a3 = s[4 * c + 3];
            if (!inverse) {
                s[4 * c] = mul(a0, 2) ^ mul(a1, 3) ^ a2 ^ a3;
                s[4 * c + 1] = a0 ^ mul(a1, 2) ^ mul(a2, 3) ^ a3;
                s[4 * c + 2] = a0 ^ a1 ^ mul(a2, 2) ^ mul(a3, 3);
                s[4 * c + 3] = mul(a0, 3) ^ a1 ^ a2 ^ mul(a3, 2);
            } else {
                s[4 * c] = mul(a0, 14) ^ mul(a1, 11) ^ mul(a2, 13) ^ mul(a3, 9);
                s[4 * c + 1] = mul(a0, 9) ^ mul(a1, 14) ^ mul(a2, 11) ^ mul(a3, 13);
                s[4 * c + 2] = mul(a0, 13) ^ mul(a1, 9) ^ mul(a2, 14) ^ mul(a3, 11);
                s[4 * c + 3] = mul(a0, 11) ^ mul(a1, 13) ^ mul(a2, 9) ^ mul(a3, 14);
            }
        }
    }

    /** Encrypts the first blockBytes bytes of block in place with rounds rounds. */
    static void encryptBlock(byte[] block, int[] schedule, int rounds, int blockBytes) {
        int nb = blockBytes / 4;
        int[] s = new int[blockBytes];
        for (int i = 0; i < blockBytes; i++) {
            s[i] = block[i] & 0xFF;
        }
        addRoundKey(s, schedule, 0, nb);
        for (int round = 1; round <= rounds; round++) {
            for (int i = 0; i < blockBytes; i++) {
                s[i] = SBOX[s[i]];
            }
            shiftRows(s, nb, false);
            if (round != rounds) {
                mixColumns(s, nb, false);
            }
            addRoundKey(s, schedule, round, nb);
        }
        for (int i = 0; i < blockBytes; i++) {
            block[i] = (byte) s[i];
        }
    }

    /** Decrypts the first blockBytes bytes of block in place. */
    static void decryptBlock(byte[] block, int[] schedule, int rounds, int blockBytes) {
        int nb = blockBytes / 4;
        int[] s = new int[blockBytes];
        for (int i = 0; i < blockBytes; i++) {
            s[i] = block[i] & 0xFF;
        }
        addRoundKey(s, schedule, rounds, nb);
        for (int round = rounds - 1; round >= 0; round--) {
            shiftRows(s, nb, true);
            for (int i = 0; i < blockBytes; i++) {
                s[i] = INV_SBOX[s[i]];
            }
            addRoundKey(s, schedule, round, nb);
            if (round != 0) {
                mixColumns(s, nb, true);
            }
        }
        for (int i = 0; i < blockBytes; i++) {
            block[i] = (byte) s[i];
        }
    }
}
