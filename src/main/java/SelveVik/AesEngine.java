package SelveVik;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (FIPS 197). The static methods are the block primitive over expanded key schedules, used by
 * the mode classes; an instance is the AES symmetric algorithm, whose encryptors and decryptors
 * hand on to the JDK cipher.
 */
public class AesEngine extends SymmetricAlgorithm {

    private static final int[] SBOX = new int[256];
    private static final int[] INV_SBOX = new int[256];

    static {
        // The S-box from its definition: the multiplicative inverse in GF(2^8) followed by the
        // affine transform. p walks the powers of 3 and q the matching powers of 3^-1.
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

    // Cipher mode codes: 1 CBC, 2 ECB, 3 OFB, 4 CFB, 5 CTS, 6 CTR. Padding codes: 1 none,
    // 2 PKCS #7, 3 zeros, 4 ANSI X9.23, 5 ISO 10126.
    private int padding = 2;

    public AesEngine() {
        this.keySizes = new KeySizeRange[] { new KeySizeRange(128, 256, 64) };
        this.blockSizes = new KeySizeRange[] { new KeySizeRange(128, 128, 0) };
        this.keySize = 256;
        this.blockSize = 128;
        this.mode = 1;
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
     * Expands len bytes of key from off (16, 24 or 32) into the encryption schedule and the
     * decryption schedule (the same round keys, last round first), 4 * (rounds + 1) words each,
     * and returns the number of rounds (10, 12 or 14).
     */
    public static int expandKey(byte[] key, int off, int len, int[] encSchedule, int[] decSchedule) {
        if (len != 16 && len != 24 && len != 32) {
            throw new ProtocolException("Invalid AES key length: " + len + " bytes.");
        }
        int nk = len / 4;
        int rounds = nk + 6;
        int words = 4 * (rounds + 1);
        int[] w = new int[words];
        for (int i = 0; i < nk; i++) {
            w[i] = ((key[off + 4 * i] & 0xFF) << 24) | ((key[off + 4 * i + 1] & 0xFF) << 16)
                    | ((key[off + 4 * i + 2] & 0xFF) << 8) | (key[off + 4 * i + 3] & 0xFF);
        }
        int rcon = 1;
        for (int i = nk; i < words; i++) {
            int temp = w[i - 1];
            if (i % nk == 0) {
                temp = subWord((temp << 8) | (temp >>> 24)) ^ (rcon << 24);
                rcon = xtime(rcon);
            } else if (nk > 6 && i % nk == 4) {
                temp = subWord(temp);
            }
            w[i] = w[i - nk] ^ temp;
        }
        System.arraycopy(w, 0, encSchedule, 0, words);
        for (int r = 0; r <= rounds; r++) {
            System.arraycopy(w, 4 * (rounds - r), decSchedule, 4 * r, 4);
        }
        return rounds;
    }

    private static void addRoundKey(int[] s, int[] schedule, int round) {
        for (int c = 0; c < 4; c++) {
            int w = schedule[4 * round + c];
            s[4 * c] ^= w >>> 24;
            s[4 * c + 1] ^= (w >>> 16) & 0xFF;
            s[4 * c + 2] ^= (w >>> 8) & 0xFF;
            s[4 * c + 3] ^= w & 0xFF;
        }
    }

    // Row r moves left by r columns when encrypting, right when decrypting.
    private static void shiftRows(int[] s, boolean inverse) {
        int[] t = s.clone();
        for (int r = 1; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                int from = inverse ? (c - r + 4) % 4 : (c + r) % 4;
                s[r + 4 * c] = t[r + 4 * from];
            }
        }
    }

    private static void mixColumns(int[] s, boolean inverse) {
        for (int c = 0; c < 4; c++) {
            int a0 = s[4 * c], a1 = s[4 * c + 1], a2 = s[4 * c + 2], a3 = s[4 * c + 3];
            if (inverse) {
                s[4 * c] = mul(a0, 14) ^ mul(a1, 11) ^ mul(a2, 13) ^ mul(a3, 9);
                s[4 * c + 1] = mul(a0, 9) ^ mul(a1, 14) ^ mul(a2, 11) ^ mul(a3, 13);
                s[4 * c + 2] = mul(a0, 13) ^ mul(a1, 9) ^ mul(a2, 14) ^ mul(a3, 11);
                s[4 * c + 3] = mul(a0, 11) ^ mul(a1, 13) ^ mul(a2, 9) ^ mul(a3, 14);
            } else {
                s[4 * c] = xtime(a0) ^ (xtime(a1) ^ a1) ^ a2 ^ a3;
                s[4 * c + 1] = a0 ^ xtime(a1) ^ (xtime(a2) ^ a2) ^ a3;
                s[4 * c + 2] = a0 ^ a1 ^ xtime(a2) ^ (xtime(a3) ^ a3);
                s[4 * c + 3] = (xtime(a0) ^ a0) ^ a1 ^ a2 ^ xtime(a3);
            }
        }
    }

    /** Encrypts the first 16 bytes of block in place with an encryption schedule. */
    public static void encryptBlock(byte[] block, int[] schedule, int rounds) {
        int[] s = new int[16];
        for (int i = 0; i < 16; i++) {
            s[i] = block[i] & 0xFF;
        }
        addRoundKey(s, schedule, 0);
        for (int round = 1; round <= rounds; round++) {
            for (int i = 0; i < 16; i++) {
                s[i] = SBOX[s[i]];
            }
            shiftRows(s, false);
            if (round != rounds) {
                mixColumns(s, false);
            }
            addRoundKey(s, schedule, round);
        }
        for (int i = 0; i < 16; i++) {
            block[i] = (byte) s[i];
        }
    }

    /** Decrypts the first 16 bytes of block in place with a decryption schedule. */
    public static void decryptBlock(byte[] block, int[] schedule, int rounds) {
        int[] s = new int[16];
        for (int i = 0; i < 16; i++) {
            s[i] = block[i] & 0xFF;
        }
        addRoundKey(s, schedule, 0);
        for (int round = 1; round <= rounds; round++) {
            shiftRows(s, true);
            for (int i = 0; i < 16; i++) {
                s[i] = INV_SBOX[s[i]];
            }
            addRoundKey(s, schedule, round);
            if (round != rounds) {
                mixColumns(s, true);
            }
        }
        for (int i = 0; i < 16; i++) {
            block[i] = (byte) s[i];
        }
    }

    // ---- the symmetric algorithm ----

    public void setPadding(int padding) {
        this.padding = padding;
    }

    @Override
    public void generateKey() throws ProtocolException {
        this.key = RandomBytes.generate(this.keySize / 8);
    }

    @Override
    public void generateIv() throws ProtocolException {
        this.iv = RandomBytes.generate(16);
    }

    public ChunkCodec createEncryptor() throws ProtocolException {
        return getEncryptor();
    }

    public ChunkCodec createDecryptor() throws ProtocolException {
        return getDecryptor();
    }

    @Override
    public ChunkCodec newEncryptor(byte[] iv, byte[] key) throws ProtocolException {
        return new JdkCodec(key, iv, this.mode, this.padding, true);
    }

    @Override
    public ChunkCodec newDecryptor(byte[] iv, byte[] key) throws ProtocolException {
        return new JdkCodec(key, iv, this.mode, this.padding, false);
    }

    /** AES in the given mode over javax.crypto; zero and ANSI X9.23 padding are done here. */
    private static final class JdkCodec implements ChunkCodec {
        private final Cipher cipher;
        private final int padding;
        private final boolean encrypt;

        JdkCodec(byte[] key, byte[] iv, int mode, int padding, boolean encrypt) {
            String name;
            boolean stream = false;
            switch (mode) {
            case 2: name = "ECB"; break;
            case 3: name = "OFB"; stream = true; break;
            case 4: name = "CFB"; stream = true; break;
            case 5: name = "CTS"; stream = true; break;
            case 6: name = "CTR"; stream = true; break;
            default: name = "CBC"; break;
            }
            this.padding = stream ? 1 : padding;
            this.encrypt = encrypt;
            String pad = this.padding == 2 ? "PKCS5Padding" : this.padding == 5 ? "ISO10126Padding" : "NoPadding";
            try {
                cipher = Cipher.getInstance("AES/" + name + "/" + pad);
                int op = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
                if (mode == 2) {
                    cipher.init(op, new SecretKeySpec(key, "AES"));
                } else {
                    cipher.init(op, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv, 0, 16));
                }
            } catch (Exception e) {
                throw new ProtocolException(e, e.getMessage());
            }
        }

        @Override
        public boolean isFinished() {
            return true;
        }

        @Override
        public int getOutputSize() {
            return 16;
        }

        @Override
        public int getBlockSize() {
            return 16;
        }

        @Override
        public int process(byte[] input, int offset, int length, byte[] output, int outOffset) throws Exception {
            return cipher.update(input, offset, length, output, outOffset);
        }

        @Override
        public byte[] finish(byte[] input, int offset, int length) throws Exception {
            if (encrypt && (padding == 3 || padding == 4)) {
                // Pads to a whole block: zeros, or zeros ending in the pad count for X9.23. Zero
                // padding adds nothing to input that already fills whole blocks.
                int pad = 16 - length % 16;
                if (padding == 3 && pad == 16 && length > 0) {
                    pad = 0;
                }
                byte[] padded = new byte[length + pad];
                System.arraycopy(input, offset, padded, 0, length);
                if (padding == 4) {
                    padded[padded.length - 1] = (byte) pad;
                }
                return cipher.doFinal(padded);
            }
            byte[] out = cipher.doFinal(input, offset, length);
            if (!encrypt && padding == 4 && out.length > 0) {
                int pad = out[out.length - 1] & 0xFF;
                if (pad < 1 || pad > 16 || pad > out.length) {
                    throw new ProtocolException("Padding is invalid and cannot be removed.");
                }
                return java.util.Arrays.copyOf(out, out.length - pad);
            }
            return out;
        }
    }
}
