/*
 * Describes a block cipher setup with keys of 128 to 256 bits and a fixed 128-bit IV, and builds
 * encrypting and decrypting transforms from the current key, IV, mode and padding. generateKey and
 * generateIv fill the key and IV with random bytes sized from those bit counts.
 */
package SelveVik;

public class TwofishCipherSpec
  extends BaseSession
{
  private int padBlockSize;
  private int defaultKeySize;
  private int charSize;
  public TwofishCipherSpec()
  {
    keySizes = new KeySizeRange[] { new KeySizeRange(128, 256, 8) };
    ivSizes = new KeySizeRange[] { new KeySizeRange(128, 128, 0) };
    ivSize = 128;
    padBlockSize = 128;
    defaultKeySize = 256;
    // Starting mode and padding until setMode and setPadding replace them; the transforms receive
    // these ints when built, so a later change affects only transforms created afterward.
    charSize = 1;
    flags = 1;
  }
  
  @Override
  public ChunkCodec createEncryptor(byte[] key, byte[] iv)
    throws ProtocolException
  {
    return new RoundKeyCipher(key, iv, charSize, flags, padBlockSize);
  }
  
  @Override
  public ChunkCodec createDecryptor(byte[] key, byte[] iv)
    throws ProtocolException
  {
    // CipherBlockDecoder runs the cipher backward except in the feedback modes: the decrypting side.
    return new CipherBlockDecoder(key, iv, charSize, flags, padBlockSize);
  }
  
  @Override
  public void generateKey()
    throws ProtocolException
  {
    // 256 bits give 32 random bytes, stored through setKey.
    setKey(RandomBytes.generate(defaultKeySize / 8));
  }
  
  @Override
  public void generateIv()
    throws ProtocolException
  {
    // 128 bits give 16 random bytes.
    setIv(RandomBytes.generate(ivSize / 8));
  }
  
  @Override
  public void setKey(byte[] key)
    throws ProtocolException
  {
    super.setKey(key);
  }

  // charSize and flags are the cipher mode and padding the transforms are built with.
  @Override
  public void setMode(int mode) {
    super.setMode(mode);
    // The base class is updated first, then the copy passed to new transforms.
    charSize = mode;
  }

  @Override
  public void setPadding(int padding) {
    super.setPadding(padding);
    flags = padding;
  }
}
