package SelveVik;

/**
 * Block cipher processor working on an expanded key schedule from
 * {@link RijndaelCore}. Modes 3 and 4 use the forward block function,
 * all other modes the inverse one.
 */
class BlockDecoder extends DecryptingBlockCipher {

    /**
     * Holds the expanded key schedule, with room for 120 words.
     */
    private int []table;
    private int order;
    private int tableSize;

    /**
     * Creates a block processor with the specified parameters.
     *
     * @param key  the encryption key.
     * @param iv  the initialization vector.
     * @param algoType  the underlying algorithm type.
     * @param paddingType  the padding mode.
     * @param algo  the size passed to the key schedule.
     * @param feedbackSize  size of the feedback for counter mode.
     */
    BlockDecoder(byte key[], byte []iv, int algoType, int paddingType,
            int algo, int feedbackSize) {
        super(iv, algo, algo, algoType, paddingType, feedbackSize);
        table = new int[120];
        order = 16;
        tableSize = 10;
        // Replaces the default order of 16 with the algo value from the constructor.
        order = algo;

        // Only the forward or the inverse schedule is kept, depending on the mode; the other goes
        // into a throwaway array.
        if (mode == 4 || mode == 3) {
            tableSize = RijndaelCore.expandKey(key, algo, table, new int[120]);
        }
        else {
            tableSize = RijndaelCore.expandKey(key, algo, new int[120], table);
        }

        // Marks the processor as counter mode and ready immediately.
        ctrMode = true;
        ready = true;
    }

    /**
     * Processes the current work block with the expanded key.
     */
    @Override
    protected void processBlock() throws Exception
    {
        if (mode == 4 || mode == 3) {
            RijndaelCore.encryptBlock(block, table, tableSize, order);
        }
        else {
            RijndaelCore.decryptBlock(block, table, tableSize, order);
        }
    }
}
