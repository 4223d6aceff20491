package SelveVik;

/**
 * The decrypting TEA transform (TeaCipherSpec); KeyedCbcCipher encrypts. The feedback modes
 * (3 OFB, 4 CFB) run the cipher forward, the others backward.
 */
class BlockCipherEngine extends DecryptingBlockCipher {
    private int[] key = new int[4];
    private int rounds = 32;

    BlockCipherEngine(byte[] key, byte[] iv, int mode, int padding, int rounds, int feedbackBits) {
        super(iv, 8, 8, mode, padding, feedbackBits);
        TeaCipher.readKey(key, this.key);
        this.rounds = rounds;
        keyReady = true;
        ivReady = true;
    }

    @Override
    protected void processBlock() throws Exception {
        if (mode == 4 || mode == 3) {
            TeaCipher.encryptBlock(block, key, rounds);
        } else {
            TeaCipher.decryptBlock(block, key, rounds);
        }
    }
}
