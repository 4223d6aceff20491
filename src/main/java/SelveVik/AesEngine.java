package SelveVik;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (FIPS 197). The static methods are the block primitive over expanded key schedules
 * (RijndaelCore with a 16-byte block), used by the mode classes; an instance is the AES symmetric
 * algorithm, whose encryptors and decryptors hand on to the JDK cipher.
 */
public class AesEngine extends SymmetricAlgorithm {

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

    /**
     * Expands len bytes of key from off (16, 24 or 32) into the encryption schedule and the
     * decryption schedule (the same round keys, used in reverse order), 4 * (rounds + 1) words
     * each, and returns the number of rounds (10, 12 or 14). The tables and rounds are
     * {@link RijndaelCore}'s, with a 16-byte block.
     */
    public static int expandKey(byte[] key, int off, int len, int[] encSchedule, int[] decSchedule) {
        if (len != 16 && len != 24 && len != 32) {
            throw new ProtocolException("Invalid AES key length: " + len + " bytes.");
        }
        return RijndaelCore.expandKey(java.util.Arrays.copyOfRange(key, off, off + len), 16, encSchedule, decSchedule);
    }

    /** Encrypts the first 16 bytes of block in place with an encryption schedule. */
    public static void encryptBlock(byte[] block, int[] schedule, int rounds) {
        RijndaelCore.encryptBlock(block, schedule, rounds, 16);
    }

    /** Decrypts the first 16 bytes of block in place with a decryption schedule. */
    public static void decryptBlock(byte[] block, int[] schedule, int rounds) {
        RijndaelCore.decryptBlock(block, schedule, rounds, 16);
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
