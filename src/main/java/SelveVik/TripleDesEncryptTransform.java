package SelveVik;

/**
 * Encrypts each block with three DES key schedules of 32 ints each.
 */
class TripleDesEncryptTransform extends EncryptingBlockCipher {
    private int[] sessionKeys = new int[32];
    private int[] iv = new int[32];
    private int[] k3 = new int[32];

    /**
     * Create a keyed block cipher with two or three DES keys.
     *
     * @param keyBytes  the key bytes; 24 bytes hold three keys, otherwise the first key is reused as third.
     * @param ivBytes   the initial vector.
     * @param feedback  the feedback chunk size.
     * @param edktMode  the mode passed to the base class.
     * @param blockSize the size of the block.
     */
    TripleDesEncryptTransform(byte[] keyBytes, byte[] ivBytes, int feedback, int edktMode, int blockSize) {
        super(ivBytes, 8, 8, feedback, edktMode, blockSize);
        // expand the first key
        DesCore.expand(keyBytes, 0, this.sessionKeys);
        // expand the second key
        DesCore.expand(keyBytes, 8, this.iv);
        // A 24-byte key gives three independent keys. Any other length reuses the first schedule
        // as the third, which is the two-key form, so at least 16 bytes are needed.
        if (keyBytes.length == 24) {
            // Replaces the array allocated at field initialization.
            this.k3 = new int[32];
            DesCore.expand(keyBytes, 16, k3);
        } else {
            this.k3 = this.sessionKeys;
        }
        keyed = true;
        initialized = true;
    }

    /**
     * Processes the current block with the three key schedules.
     */
    @Override
    protected void processBlock() throws Exception {
        TripleDesEngine.encryptBlock(block, sessionKeys, iv, k3);
    }
}
