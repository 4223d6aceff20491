package SelveVik;

/**
 * The encrypting XXTEA transform (BlockCipherConfig); XxteaDecryptor decrypts. XXTEA works on
 * the whole block of blockSize bytes; XxteaCipher.decrypt is its forward direction (the sum counts
 * up), as XxteaDecryptor uses it for the feedback modes.
 */
class KeyedCipherStream extends EncryptingBlockCipher {
    private int[] keyWords = new int[4];

    KeyedCipherStream(byte[] key, byte[] iv, int mode, int padding, int blockSize, int feedbackBits) {
        super(iv, blockSize, blockSize, mode, padding, feedbackBits);
        XxteaCipher.bytesToInts(key, keyWords);
        forEncryption = true;
        initialised = true;
    }

    @Override
    protected void processBlock() throws Exception {
        XxteaCipher.decrypt(block, keyWords);
    }
}
