package SelveVik;

/**
 * Block mode wrapper that runs TeaCipher with the given key and number of rounds.
 */
class KeyedCbcCipher extends EncryptingBlockCipher
{
    private int[] key = new int[4];
    private int rounds = 32;

    KeyedCbcCipher(byte[] key, byte[] iv, int offset, int len, int rounds, int direction)
    {
        super(
            	    iv, 8, 8,
            offset, len, direction);

        // The key bytes are turned into four ints before any block is processed.
        TeaCipher.readKey(key, this.key);
        this.rounds = rounds;
        // Both key and IV are supplied in the constructor, so the flags are set right away.
        keyReady = true;
        ivReady = true;
    }

    protected void processBlock() throws Exception
    {
        // Every block is run through encryptBlock, whatever direction was passed in.
        TeaCipher.encryptBlock(block, key, rounds);
    }
}
