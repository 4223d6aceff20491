package SelveVik;

/** This class implements the IDEA Cipher algorithm. */
class SubkeyBlockCipher extends DecryptingBlockCipher
{
  /**
   * Holds the 52 16-bit subkeys that IdeaCore fills from the key.
   */
  private short [] subkeys = new short[52];

  /** Creates the cipher. The cipher type is set according to the parameters
   *
   *  @param key - the encryption/decryption key.
   *  @param iv - the IV to use.
   *  @param modeType - the Mode Type Constant for the mode.
   *  @param paddingType - the Padding Type Constant for the padding type.
   *  @param keyType - the Key Type Constant for the key.
   */
  SubkeyBlockCipher(byte [] key, byte [] iv,
                    int modeType, int paddingType, int keyType) {

    super(iv, 8, 8, modeType, paddingType, keyType);

    // Modes 3 and 4 use the expanded key schedule; all other modes use the inverted schedule, so
    // cipherBlock does the matching direction with the same routine.
    if (mode == 4 || mode == 3)
      IdeaCore.expandKey(key, subkeys);
    else
      IdeaCore.invertKey(key, subkeys);

    keySet = true;
    initialized  = true;
  }

  /** Process an 8 byte block. */
  @Override
  protected void processBlock() throws Exception {
    IdeaCore.cipherBlock(block, subkeys);
  }

}
