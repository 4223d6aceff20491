package SelveVik;

/**
 * RC2 (RFC 2268) on 8-byte blocks: the key expansion into 64 16-bit words (effective key bits =
 * the key's bits), encryption (crypt) and decryption.
 */
class Rc2Core {
    private static final int[] PITABLE = hex(
            "d978f9c419ddb5ed28e9fd794aa0d89dc67e37832b76538e624c6488448bfba2179a59f587b34f1361456d8d09817d32bd8f40eb86b77b0bf09521225c6b4e82"
            + "54d66593ce60b21c7356c014a78cf1dc1275ca1f3bbee4d1423dd430a33cb6266fbf0eda4669075727f21d9bbc944303f811c7f690ef3ee706c3d52fc8661ed7"
            + "08e8eade8052eef784aa72ac354d6a2a961ad2715a1549744b9fd05e0418a4ecc2e0416e0f51cbcc2491af50a1f47039997c3a8523b8b47afc02365b25559731"
            + "2d5dfa98e38a92ae05df2910676cbac9d300e6cfe19ea82c6316013f58e289a90d38341bab33ffb0bb480c5fb9b1cd2ec5f3db47e5a59c770aa62068fe7fc1ad");

    private static int[] hex(String s) {
        int[] t = new int[s.length() / 2];
        for (int i = 0; i < t.length; i++) {
            t[i] = Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return t;
    }

    /** The 64 expanded key words K[0..63] of key (1 to 128 bytes). */
    static int[] expandKey(byte[] key) {
        int t = key.length;
        int t1 = t * 8;
        int t8 = (t1 + 7) / 8;
        int tm = 0xFF >> (8 * t8 - t1);
        int[] l = new int[128];
        for (int i = 0; i < t; i++) {
            l[i] = key[i] & 0xFF;
        }
        for (int i = t; i < 128; i++) {
            l[i] = PITABLE[(l[i - 1] + l[i - t]) & 0xFF];
        }
        l[128 - t8] = PITABLE[l[128 - t8] & tm];
        for (int i = 127 - t8; i >= 0; i--) {
            l[i] = PITABLE[l[i + 1] ^ l[i + t8]];
        }
        int[] k = new int[64];
        for (int i = 0; i < 64; i++) {
            k[i] = l[2 * i] | (l[2 * i + 1] << 8);
        }
        return k;
    }

    private static final int[] SHIFTS = { 1, 2, 3, 5 };

    /** Encrypts the first 8 bytes of block in place. */
    static void crypt(byte[] block, int[] k) {
        int[] r = new int[4];
        for (int i = 0; i < 4; i++) {
            r[i] = (block[2 * i] & 0xFF) | ((block[2 * i + 1] & 0xFF) << 8);
        }
        int j = 0;
        for (int round = 0; round < 16; round++) {
            for (int i = 0; i < 4; i++) {
                int x = r[i] + k[j++] + (r[(i + 3) & 3] & r[(i + 2) & 3]) + (~r[(i + 3) & 3] & r[(i + 1) & 3]);
                x &= 0xFFFF;
                r[i] = ((x << SHIFTS[i]) | (x >>> (16 - SHIFTS[i]))) & 0xFFFF;
            }
            if (round == 4 || round == 10) {
                for (int i = 0; i < 4; i++) {
                    r[i] = (r[i] + k[r[(i + 3) & 3] & 63]) & 0xFFFF;
                }
            }
        }
        for (int i = 0; i < 4; i++) {
            block[2 * i] = (byte) r[i];
            block[2 * i + 1] = (byte) (r[i] >>> 8);
        }
    }

    /** Decrypts the first 8 bytes of block in place. */
    static void decrypt(byte[] block, int[] k) {
        int[] r = new int[4];
        for (int i = 0; i < 4; i++) {
            r[i] = (block[2 * i] & 0xFF) | ((block[2 * i + 1] & 0xFF) << 8);
        }
        int j = 63;
        for (int round = 15; round >= 0; round--) {
            if (round == 4 || round == 10) {
                for (int i = 3; i >= 0; i--) {
                    r[i] = (r[i] - k[r[(i + 3) & 3] & 63]) & 0xFFFF;
                }
            }
            for (int i = 3; i >= 0; i--) {
                int x = r[i];
                x = ((x >>> SHIFTS[i]) | (x << (16 - SHIFTS[i]))) & 0xFFFF;
                x = x - k[j--] - (r[(i + 3) & 3] & r[(i + 2) & 3]) - (~r[(i + 3) & 3] & r[(i + 1) & 3]);
                r[i] = x & 0xFFFF;
            }
        }
        for (int i = 0; i < 4; i++) {
            block[2 * i] = (byte) r[i];
            block[2 * i + 1] = (byte) (r[i] >>> 8);
        }
    }
}
