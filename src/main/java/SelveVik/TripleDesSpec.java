/*
 * Triple DES settings with keys of 128 to 192 bits in 64-bit steps and a 64-bit IV and block size,
 * used to build encrypt and decrypt transforms.
 */
package SelveVik;

public class TripleDesSpec extends DesSpec {
   public TripleDesSpec() {
      this.keySizes = new KeySizeRange[]{new KeySizeRange(128, 192, 64)};
      this.keySize = 128;
      this.ivSize = 64;
      this.blockSize = 64;
   }

   @Override
   public ChunkCodec createEncryptor(byte[] key, byte[] iv) throws ProtocolException {
      return new TripleDesEncryptTransform(key, iv, this.mode, this.padding, this.blockSize);
   }

   @Override
   public ChunkCodec createDecryptor(byte[] key, byte[] iv) throws ProtocolException {
      return new TripleDesDecryptTransform(key, iv, this.mode, this.padding, this.blockSize);
   }

   @Override
   public void setKey(byte[] keyBytes) throws ProtocolException {
      super.setKey(keyBytes);
      // adjustParity runs on each 8-byte subkey. A 16-byte key has two subkeys, so offset 16 is
      // used only for 24-byte keys.
      adjustParity(this.key, 0);
      adjustParity(this.key, 8);
      if (this.key.length == 24) {
         adjustParity(this.key, 16);
      }

   }
}
