package SelveVik;

import org.bouncycastle.crypto.engines.CAST5Engine;

/**
 * CAST-128 (CAST5, RFC 2144) for the CAST5 transforms: the key schedule into 16 masking subkeys
 * and 16 rotation subkeys (kept in the callers' int[16] and byte[16]) and the block function.
 * The S-boxes are those of the Bouncy Castle engine (org.bouncycastle:bcprov-jdk18on), whose
 * round function this runs with the given subkeys.
 */
class Cast5Core extends CAST5Engine {

    /** A 12-round (keys up to 80 bits) or 16-round engine whose subkeys are replaced per call. */
    private Cast5Core(int rounds) {
        setKey(new byte[rounds == 12 ? 10 : 16]);
    }

    private static final ThreadLocal<Cast5Core> SHORT = ThreadLocal.withInitial(() -> new Cast5Core(12));
    private static final ThreadLocal<Cast5Core> FULL = ThreadLocal.withInitial(() -> new Cast5Core(16));

    /** Expands key (5 to 16 bytes) into km and kr and returns the number of rounds (12 or 16). */
    static int expandKey(byte[] key, int[] km, byte[] kr) {
        Cast5Core schedule = new Cast5Core(key.length <= 10 ? 12 : 16);
        schedule.setKey(key);
        for (int i = 0; i < 16; i++) {
            km[i] = schedule._Km[i + 1];
            kr[i] = (byte) schedule._Kr[i + 1];
        }
        return key.length <= 10 ? 12 : 16;
    }

    private static Cast5Core engine(int[] km, byte[] kr, int rounds) {
        Cast5Core e = (rounds == 12 ? SHORT : FULL).get();
        for (int i = 0; i < 16; i++) {
            e._Km[i + 1] = km[i];
            e._Kr[i + 1] = kr[i] & 0x1F;
        }
        return e;
    }

    static void encryptBlock(byte[] block, int[] km, byte[] kr, int rounds) {
        engine(km, kr, rounds).encryptBlock(block, 0, block, 0);
    }

    static void decryptBlock(byte[] block, int[] km, byte[] kr, int rounds) {
        engine(km, kr, rounds).decryptBlock(block, 0, block, 0);
    }
}
