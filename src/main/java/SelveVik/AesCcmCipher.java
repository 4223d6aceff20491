package SelveVik;

/**
 * AES-CCM (NIST SP 800-38C, RFC 3610): the algorithm (GcmCipherProvider) and the function its
 * transforms call, which encrypts or decrypts a buffer in place and makes or checks the tag.
 */
public class AesCcmCipher extends GcmCipherProvider {

    public AesCcmCipher() throws ProtocolException {
        super();
    }

    /**
     * CCM over buffer[offset, offset + length) in place, with params' key, nonce (7 to 13 bytes),
     * associated data (params.data) and tag length in bytes. Encrypting writes the tag to
     * params.tag; decrypting checks params.tag and fails with error 2001 when it differs.
     */
    static void ccmCrypt(GcmCipherProvider.GcmParams params, byte[] buffer, int offset, int length, boolean encrypt) throws ProtocolException {
        byte[] nonce = params.nonce;
        int t = params.tagLength;
        if (nonce == null || nonce.length < 7 || nonce.length > 13) {
            throw new ProtocolException("CCM nonce must be 7 to 13 bytes long.");
        }
        if (t < 4 || t > 16 || (t & 1) != 0) {
            throw new ProtocolException("CCM tag length must be an even number of bytes from 4 to 16.");
        }
        int q = 15 - nonce.length;
        if (q < 8 && length >= (1L << (8 * q))) {
            throw new ProtocolException("CCM payload too long for the nonce length.");
        }
        int[] schedule = new int[64];
        int rounds = AesEngine.expandKey(params.key, 0, params.key.length, schedule, new int[64]);
        byte[] aad = params.data == null ? new byte[0] : params.data;

        byte[] plain = new byte[length];
        if (encrypt) {
            System.arraycopy(buffer, offset, plain, 0, length);
        } else {
            ctr(schedule, rounds, nonce, q, buffer, offset, length, plain);
        }
        byte[] mac = cbcMac(schedule, rounds, nonce, q, t, aad, plain);

        byte[] s0 = counterBlock(nonce, q, 0);
        AesEngine.encryptBlock(s0, schedule, rounds);
        byte[] tag = new byte[t];
        for (int i = 0; i < t; i++) {
            tag[i] = (byte) (mac[i] ^ s0[i]);
        }
        if (encrypt) {
            byte[] out = new byte[length];
            ctr(schedule, rounds, nonce, q, plain, 0, length, out);
            System.arraycopy(out, 0, buffer, offset, length);
            params.tag = tag;
        } else {
            byte[] expected = params.tag;
            int diff = expected == null || expected.length != t ? 1 : 0;
            for (int i = 0; diff == 0 && i < t; i++) {
                diff |= tag[i] ^ expected[i];
            }
            if (diff != 0) {
                throw new ProtocolException(2001, "Failed to decrypt: invalid cipher/tag.");
            }
            System.arraycopy(plain, 0, buffer, offset, length);
        }
    }

    /** Ctr_i = (q - 1) || N || [i]q. */
    private static byte[] counterBlock(byte[] nonce, int q, long index) {
        byte[] block = new byte[16];
        block[0] = (byte) (q - 1);
        System.arraycopy(nonce, 0, block, 1, nonce.length);
        for (int i = 15; i > 15 - q; i--) {
            block[i] = (byte) index;
            index >>>= 8;
        }
        return block;
    }

    /** XORs the keystream E(Ctr_1), E(Ctr_2), ... over the input. */
    private static void ctr(int[] schedule, int rounds, byte[] nonce, int q, byte[] in, int inOffset, int length, byte[] out) {
        for (int pos = 0, i = 1; pos < length; pos += 16, i++) {
            byte[] s = counterBlock(nonce, q, i);
            AesEngine.encryptBlock(s, schedule, rounds);
            int n = Math.min(16, length - pos);
            for (int j = 0; j < n; j++) {
                out[pos + j] = (byte) (in[inOffset + pos + j] ^ s[j]);
            }
        }
    }

    /** CBC-MAC of B0, the encoded associated data and the payload, each zero-padded to blocks. */
    private static byte[] cbcMac(int[] schedule, int rounds, byte[] nonce, int q, int t, byte[] aad, byte[] payload) {
        byte[] y = new byte[16];
        y[0] = (byte) ((aad.length > 0 ? 64 : 0) | (((t - 2) / 2) << 3) | (q - 1));
        System.arraycopy(nonce, 0, y, 1, nonce.length);
        long len = payload.length;
        for (int i = 15; i > 15 - q; i--) {
            y[i] = (byte) len;
            len >>>= 8;
        }
        AesEngine.encryptBlock(y, schedule, rounds);
        if (aad.length > 0) {
            byte[] header;
            long a = aad.length;
            if (a < 0xFF00) {
                header = new byte[] { (byte) (a >>> 8), (byte) a };
            } else {
                header = new byte[] { (byte) 0xFF, (byte) 0xFE, (byte) (a >>> 24), (byte) (a >>> 16), (byte) (a >>> 8), (byte) a };
            }
            byte[] encoded = new byte[header.length + aad.length];
            System.arraycopy(header, 0, encoded, 0, header.length);
            System.arraycopy(aad, 0, encoded, header.length, aad.length);
            macBlocks(schedule, rounds, y, encoded);
        }
        macBlocks(schedule, rounds, y, payload);
        return y;
    }

    private static void macBlocks(int[] schedule, int rounds, byte[] y, byte[] data) {
        for (int pos = 0; pos < data.length; pos += 16) {
            int n = Math.min(16, data.length - pos);
            for (int j = 0; j < n; j++) {
                y[j] ^= data[pos + j];
            }
            AesEngine.encryptBlock(y, schedule, rounds);
        }
    }
}
