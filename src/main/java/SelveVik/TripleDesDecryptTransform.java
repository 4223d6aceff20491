/*
 * Runs triple DES on 8-byte blocks through the CtrBaseCipher framework, expanding each 8-byte key
 * part into a 32-int schedule.
 */
package SelveVik;

class TripleDesDecryptTransform
extends CtrBaseCipher
{
  private int[] key=new int[32];
  private int[] iv=new int[32];
  private int[] key3=new int[32];

  TripleDesDecryptTransform(byte[] key_and_iv, byte[] initialLastBlock, int operationMode,
      int directionality, int padding)
  {
    super(initialLastBlock, 8, 8, operationMode, directionality, padding);
    // Key parts are read at offsets 0, 8 and 16, and the field named iv holds the second part's
    // schedule.
    DesCore.expand(key_and_iv, 0, key);
    DesCore.expand(key_and_iv, 8, iv);
    // a 16 byte key reuses the first part as third key
    if(key_and_iv.length==24)
    {
      key3=new int[32];
      DesCore.expand(key_and_iv, 16, key3);
    }
    else
    {
      key3=key;
    }

    needsWriteInitialEncryptionBlock=true;
    needsWriteInitialDecryptionBlock=true;
  }

  @Override
  protected void processBlock() throws Exception
  {
    // Directionality 3 or 4 runs the encrypt path with the three schedules, and any other value
    // runs decrypt.
    if(directionality==4||
        directionality==3)
    {
      TripleDesEngine.encryptBlock(block, key, iv, key3);
    }
    else
    {
      TripleDesEngine.decryptBlock(block, key, iv, key3);
    }
  }
}
