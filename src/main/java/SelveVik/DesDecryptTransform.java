package SelveVik;

/** Cipher that expands the key into 32 round-key words and processes
    each block with them.
 **/
class DesDecryptTransform extends DecryptingBlockCipher {
  //~ Instance fields ..........................................................

  private int[] roundKeys = new int[32];

  //~ Constructors .............................................................

  DesDecryptTransform(byte[] key, byte[] iv, int mode, int keySize, int crypt) {
    // An 8-byte block size is passed to the mode.
    super(iv, 8, 8, mode, keySize,
        crypt);
    // The 32 round keys are built once here and reused for every block.
    DesCore.expand(key, 0, roundKeys);
    canTransformMultipleBlocks = true;
    continuous  = true;
  }

  //~ Methods ..................................................................

  @Override
  protected void processBlock()
      throws Exception {
    // Modes 4 and 3 encrypt; every other mode value decrypts.
    if (mode == 4 || mode == 3) {
      DesCore.encryptBlock(block, roundKeys);
    } else {
      DesCore.decryptBlock(block, roundKeys);
    }
  }
}
