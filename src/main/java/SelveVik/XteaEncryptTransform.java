/*
 * Block transform that turns the key into four 32-bit words at construction and, for each block
 * the base cipher hands it, enciphers that block with the given round count and mode.
 */
package SelveVik;

class XteaEncryptTransform extends EncryptingBlockCipher 
{
  private int[] keySchedule;
  private int roundCount;
  private int mode;

  XteaEncryptTransform(byte[] key, byte[] iv, int block_size, int new_key_size, int round_count, int cipher_mode, int num_rotors)
  {
    super(iv, 8, 8, block_size, new_key_size, num_rotors);
    keySchedule = new int[4];
    roundCount = 32;
    mode = 0;

    XteaBlockCipher.bytesToInts(key, keySchedule);
    roundCount = round_count;
    mode = cipher_mode;

    canEncrypt = true;
    canDecrypt = true;
  }

  @Override
  protected void processBlock() throws Exception
  {
    XteaBlockCipher.encipher(block, keySchedule, roundCount, mode);
  }
}
