/*
 * Block cipher that builds its round keys and tables once at construction, then encrypts each
 * block with them.
 */
package SelveVik;

class RoundKeyCipher
  extends EncryptingBlockCipher {

  private int[] roundKeys=new int[40];
  private int[] tables=new int[1024];

  RoundKeyCipher(
    byte[] input,
    byte[] key,
    int cmd,
    int mode,
    int padding) {

    super(key,16,16,cmd,mode,padding);

    // The schedule comes from input, while key goes only to the superclass.
    TwofishCore.expandKey(input,roundKeys,tables);

    keyScheduled=true;
    ready=true;

  }

  @Override
  protected void processBlock() throws Exception {

    TwofishCore.encryptBlock(block,roundKeys,tables);
  }

}
