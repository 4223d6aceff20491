/*
 * Sets up an AES-style cipher suite with key sizes from 128 to 256 bits in steps of 64, a single
 * 128-bit block size, 128-bit feedback and a 256-bit default key. It then builds random keys,
 * random IVs and the codec for each direction.
 */
package SelveVik;

public class AesCipherSuite extends BaseSession {
  public AesCipherSuite() {
    this.keySizes = new KeySizeRange[] { new KeySizeRange(128, 256, 64) };
    this.blockSizes = new KeySizeRange[] { new KeySizeRange(128, 128, 0) };
    this.blockSize = 128;
    this.feedbackSize = 128;
    this.keySize = 256;
    this.mode = 1;
    this.padding = 1;
  }

  @Override
  public void generateKey() throws ProtocolException {
    // Lengths are bits / 8, so the default key is 32 random bytes and the IV is 16.
    this.setKey(RandomBytes.generate(this.keySize / 8));
  }

  @Override
  public void generateIv() throws ProtocolException {
    this.setIv(RandomBytes.generate(this.blockSize / 8));
  }

  @Override
  public ChunkCodec createDecryptor(byte[] key, byte[] iv) throws ProtocolException {
    if (this.mode == 7) {
      return new BlockCipherMode(key, false);
    }
    return new AesBlockCipher(key, iv, this.mode, this.padding, this.feedbackSize);
  }

  @Override
  public ChunkCodec createEncryptor(byte[] key, byte[] iv) throws ProtocolException {
    if (this.mode == 7) {
      return new BlockCipherMode(key, true);
    }
    return new KeyedStreamCipher(key, iv, this.mode, this.padding, this.feedbackSize);
  }
}
