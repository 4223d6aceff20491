package SelveVik;

/**
 * The encrypting Blowfish transform (BlowfishCipherSpec); BlowfishDecryptTransform decrypts. Every mode runs
 * the cipher forward.
 */
class BlowfishEncryptTransform extends EncryptingBlockCipher {
    private int[] roundKeys = new int[18];
    private int[] tableA = new int[256];
    private int[] tableB = new int[256];
    private int[] tableC = new int[256];
    private int[] tableD = new int[256];

    BlowfishEncryptTransform(byte[] key, byte[] iv, int mode, int padding, int feedbackBits) {
        super(iv, 8, 8, mode, padding, feedbackBits);
        BlowfishCore.expandKey(key, roundKeys, tableA, tableB, tableC, tableD);
        canReuseTransform = true;
        canTransformMultipleBlocks = true;
    }

    @Override
    protected void processBlock() throws Exception {
        BlowfishCore.encryptBlock(block, roundKeys, tableA, tableB, tableC, tableD);
    }
}
