/*
 * Cipher over 8-byte blocks: Rc2Core.expandKey builds the key schedule once, and each block the
 * base class prepares is passed with that schedule to Rc2Core.crypt.
 */
package SelveVik;

class BlockKeyCipher
extends EncryptingBlockCipher
{
  private int[] keySchedule;
  
  BlockKeyCipher(byte[] key, byte[] iv, int unitSec,  int increment, int mod)
  {
    super(iv, 8, 8, unitSec, increment, mod);
    keySchedule = Rc2Core.expandKey(key);
    processedText = true;
    cipherText = true;
  }

  @Override
  protected void processBlock()
  throws Exception
  {
    Rc2Core.crypt(block, keySchedule);
  }
  
}
