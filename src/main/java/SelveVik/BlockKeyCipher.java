package SelveVik;

class BlockKeyCipher
extends EncryptingBlockCipher
{
  private int[] keySchedule;
  
  BlockKeyCipher(byte[] key, byte[] iv, int unitSec,  int increment, int mod)
  {
    super(iv, 8, 8, unitSec, increment, mod);
    keySchedule = Block64Cipher.expandKey(key);
    processedText = true;
    cipherText = true;
  }

  @Override
  protected void processBlock()
  throws Exception
  {
    Block64Cipher.crypt(block, keySchedule);
  }
  
}
