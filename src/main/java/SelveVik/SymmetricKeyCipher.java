package SelveVik;

/**
 * Block cipher mode whose rounds count is set from the mode argument and whose key schedule is
 * expanded once in the constructor.
 */
class SymmetricKeyCipher extends EncryptingBlockCipher
{

    // Member variables

    private int[] keySchedule = new int[120];
    private int rounds = 16;
    private int keyLength = 10;


    // Constructors

    SymmetricKeyCipher(byte[] privateKey, byte[] vector, int nonceLen, int macLen, int mode, int suffixLen)
    {
        // Call the base constructor.
        super(vector, mode, mode, nonceLen, macLen, suffixLen);
        // Initialise the number of rounds.
        this.rounds = mode;
        // Expand the key.
        int[] rcon = new int[120];
        // Generate the key schedule.
        keyLength = RijndaelCore.expandKey(privateKey, mode, keySchedule, rcon);
        // Set the initialised flag.
        this.initialized = true;
        // Set the finished flag.
        this.finished = true;
    }


    // Methods

    protected void processBlock() throws Exception
    {
        // Process the block with the key.
        RijndaelCore.encryptBlock(block, keySchedule, keyLength, rounds);
    }

}
