/*
 * Block cipher that expands the key once into 52 subkeys, enables chaining and padding, and passes
 * each block to IdeaCore.cipherBlock.
 */
package SelveVik;

class IdeaCipher extends EncryptingBlockCipher {
  private short[] subkeys = new short[52];

  IdeaCipher(byte[] key,
    byte[] blank,
    int sizeChunk,
    int foldSize, int saltSize)
  {
    super(blank, 8, 8, sizeChunk, foldSize, saltSize);
    IdeaCore.expandKey(key, subkeys);
    chainingEnabled = true;
    paddingEnabled = true;
  }

  @Override
  protected void processBlock() throws Exception {
    IdeaCore.cipherBlock(block, subkeys);
  }

}
