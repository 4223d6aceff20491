/*
 * Describes a stream cipher session with a single 256-bit key size and a single 512-bit block
 * size, and builds codecs from it. Generated keys take keySize / 8 = 32 random bytes and generated
 * IVs take blockSize / 8 = 64. The encryptor and decryptor are the same StreamCipherMode, built
 * from the offset and rounds that are set when it is created.
 */
package SelveVik;

public class ChaCha20CipherSpec extends BaseSession
{
  private long offset = 0;
  private int rounds = 0;

  public ChaCha20CipherSpec()
  {
    this.keySizes = new KeySizeRange[]{new KeySizeRange(256, 256, 0)};
    this.blockSizes = new KeySizeRange[]{new KeySizeRange(512, 512, 0)};
    this.blockSize = 512;
    this.feedbackSize = 512;
    this.keySize = 256;
    this.paddingMode = 1;
  }

  public void setOffset(long value)
  {
    this.offset = value;
  }

  public void setRounds(int value)
  {
    this.rounds = value;
  }

  @Override
  public void setIv(byte[] value)
  {
    // The array is cloned so that later changes to the caller's buffer do not alter the stored IV.
    this.iv = value.clone();
  }

  @Override
  public void generateKey() throws ProtocolException
  {
    this.setKey(RandomBytes.generate((this.keySize / 8)));
  }

  @Override
  public void generateIv() throws ProtocolException
  {
    this.setIv(RandomBytes.generate((this.blockSize / 8)));
  }

  @Override
  public ChunkCodec createDecryptor(byte[] key, byte[] iv) throws ProtocolException
  {
    return new StreamCipherMode(key, iv, this.cipherMode, this.paddingMode, this.offset, this.rounds);
  }

  @Override
  public ChunkCodec createEncryptor(byte[] key, byte[] iv) throws ProtocolException
  {
    return new StreamCipherMode(key, iv, this.cipherMode, this.paddingMode, this.offset, this.rounds);
  }
}
