package SelveVik;

/**
 * The decrypting XTEA transform (XteaCipherSpec); XteaEncryptTransform encrypts. The feedback
 * modes (3 OFB, 4 CFB) run the cipher forward, the others backward; variant is XteaBlockCipher's
 * edflag.
 */
class CipherDecryptor extends DecryptingBlockCipher {
    private int[] keySchedule = new int[4];
    private int roundCount;
    private int variant;

    CipherDecryptor(byte[] key, byte[] iv, int mode, int padding, int rounds, int variant, int feedbackBits) {
        super(iv, 8, 8, mode, padding, feedbackBits);
        XteaBlockCipher.bytesToInts(key, keySchedule);
        this.roundCount = rounds;
        this.variant = variant;
        canEncrypt = true;
        canDecrypt = true;
    }

    @Override
    protected void processBlock() throws Exception {
        if (mode == 4 || mode == 3) {
            XteaBlockCipher.encipher(block, keySchedule, roundCount, variant);
        } else {
            XteaBlockCipher.decipher(block, keySchedule, roundCount, variant);
        }
    }
}
