package SelveVik;

/**
 * AES-GCM (NIST SP 800-38D): the algorithm (AesGcmFactory) and the functions its transforms run
 * over a CipherState, in this order: init (hash subkey), processAad (the IV, giving J0),
 * encryptUpdate (the associated data), processData (GCTR and GHASH) and doFinal (the tag).
 */
public class AesGcmMode extends AesGcmFactory {

    public AesGcmMode() throws CertificateParseException {
        super();
    }

    private static void encryptBlock(CipherState s, byte[] in, byte[] out) {
        System.arraycopy(in, 0, out, 0, 16);
        AesEngine.encryptBlock(out, s.indexes, s.position);
    }

    /** Starts a message: H = E(K, 0), empty GHASH; the key schedule must be in indexes/position. */
    static void init(CipherState s) {
        s.hashKey = new byte[16];
        encryptBlock(s, new byte[16], s.hashKey);
        s.ghash = new byte[16];
        s.preCounter = new byte[16];
        s.counter = new byte[16];
        s.keystream = new byte[16];
        s.keystreamUsed = 16;
        s.pending = new byte[16];
        s.pendingLength = 0;
        s.aadBytes = 0;
        s.dataBytes = 0;
        s.block = null;
        s.length = 2;
    }

    /**
     * Sets the IV (AesGcmFactory's transforms call this first, with the IV): J0 = IV || 0^31 || 1
     * for a 96-bit IV, else GHASH(IV padded || 0^64 || [len(IV)]64); the first data block uses
     * inc32(J0).
     */
    static void processAad(CipherState s, byte[] iv) {
        if (iv.length == 12) {
            System.arraycopy(iv, 0, s.preCounter, 0, 12);
            s.preCounter[12] = 0;
            s.preCounter[13] = 0;
            s.preCounter[14] = 0;
            s.preCounter[15] = 1;
        } else {
            byte[] y = new byte[16];
            ghashPadded(s, y, iv, 0, iv.length);
            byte[] lengths = new byte[16];
            putLong(lengths, 8, (long) iv.length * 8);
            xorBlock(y, lengths, 0);
            multiply(y, s.hashKey);
            s.preCounter = y;
        }
        s.counter = s.preCounter.clone();
        inc32(s.counter);
        s.keystreamUsed = 16;
    }

    /** Folds the associated data into GHASH, zero-padded to a whole block (called after the IV). */
    static void encryptUpdate(CipherState s, byte[] aad) {
        if (aad == null || aad.length == 0) {
            return;
        }
        ghashPadded(s, s.ghash, aad, 0, aad.length);
        s.aadBytes += aad.length;
    }

    /**
     * GCTR over the data and GHASH over the ciphertext. Encrypting reads plain and writes cipher;
     * decrypting reads cipher and writes plain. Both arrays have the same length.
     */
    static void processData(CipherState s, byte[] plain, byte[] cipher, boolean encrypt) {
        byte[] in = encrypt ? plain : cipher;
        byte[] out = encrypt ? cipher : plain;
        for (int i = 0; i < in.length; i++) {
            if (s.keystreamUsed == 16) {
                encryptBlock(s, s.counter, s.keystream);
                inc32(s.counter);
                s.keystreamUsed = 0;
            }
            byte c = encrypt ? (byte) (in[i] ^ s.keystream[s.keystreamUsed]) : in[i];
            out[i] = (byte) (in[i] ^ s.keystream[s.keystreamUsed]);
            s.keystreamUsed++;
            s.pending[s.pendingLength++] = c;
            if (s.pendingLength == 16) {
                xorBlock(s.ghash, s.pending, 0);
                multiply(s.ghash, s.hashKey);
                s.pendingLength = 0;
            }
        }
        s.dataBytes += in.length;
    }

    /**
     * Finishes GHASH with the bit lengths of AAD and data and writes T = E(K, J0) xor S, cut to
     * tag.length bytes. The state then needs init again for the next message.
     */
    static void doFinal(CipherState s, byte[] tag) {
        if (s.pendingLength > 0) {
            for (int i = s.pendingLength; i < 16; i++) {
                s.pending[i] = 0;
            }
            xorBlock(s.ghash, s.pending, 0);
            multiply(s.ghash, s.hashKey);
            s.pendingLength = 0;
        }
        byte[] lengths = new byte[16];
        putLong(lengths, 0, s.aadBytes * 8);
        putLong(lengths, 8, s.dataBytes * 8);
        xorBlock(s.ghash, lengths, 0);
        multiply(s.ghash, s.hashKey);
        byte[] full = new byte[16];
        encryptBlock(s, s.preCounter, full);
        for (int i = 0; i < 16; i++) {
            full[i] ^= s.ghash[i];
        }
        System.arraycopy(full, 0, tag, 0, Math.min(16, tag.length));
        s.length = 0;
    }

    private static void ghashPadded(CipherState s, byte[] y, byte[] data, int offset, int length) {
        int end = offset + length;
        byte[] block = new byte[16];
        for (int pos = offset; pos < end; pos += 16) {
            int n = Math.min(16, end - pos);
            java.util.Arrays.fill(block, (byte) 0);
            System.arraycopy(data, pos, block, 0, n);
            xorBlock(y, block, 0);
            multiply(y, s.hashKey);
        }
    }

    private static void xorBlock(byte[] y, byte[] x, int offset) {
        for (int i = 0; i < 16; i++) {
            y[i] ^= x[offset + i];
        }
    }

    /** y = y * h in GF(2^128) with the GCM bit order (SP 800-38D, algorithm 1). */
    static void multiply(byte[] y, byte[] h) {
        byte[] z = new byte[16];
        byte[] v = h.clone();
        for (int i = 0; i < 128; i++) {
            if ((y[i >> 3] & (0x80 >> (i & 7))) != 0) {
                for (int j = 0; j < 16; j++) {
                    z[j] ^= v[j];
                }
            }
            boolean lsb = (v[15] & 1) != 0;
            for (int j = 15; j > 0; j--) {
                v[j] = (byte) (((v[j] & 0xFF) >>> 1) | ((v[j - 1] & 1) << 7));
            }
            v[0] = (byte) ((v[0] & 0xFF) >>> 1);
            if (lsb) {
                v[0] ^= (byte) 0xE1;
            }
        }
        System.arraycopy(z, 0, y, 0, 16);
    }

    /** Adds one to the last 32 bits of a counter block. */
    private static void inc32(byte[] counter) {
        for (int i = 15; i >= 12; i--) {
            if (++counter[i] != 0) {
                break;
            }
        }
    }

    private static void putLong(byte[] out, int offset, long value) {
        for (int i = 7; i >= 0; i--) {
            out[offset + i] = (byte) value;
            value >>>= 8;
        }
    }
}
