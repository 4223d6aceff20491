/*
 * Derives a byte array of requested length from a seed, hashing the seed together with a
 * big-endian block counter under the digest named by hashName. The name defaults to SHA1, and
 * setHashName rejects null.
 */
package SelveVik;

public class Pbkdf1KeyDerivation
  extends KeyDerivationBase
{
  private String hashName = "SHA1";
  
  public void setHashName(String value)
    throws Exception
  {
    if (value == null)
    {
      throw new NullParameterException("value");
    }
    this.hashName = value;
  }
  
  public byte[] deriveBytes(byte[] rgbSeed, int cbReturn)
    throws ProtocolException
  {
    if (rgbSeed == null)
    {
      throw new NullParameterException("rgbSeed");
    }
    if (cbReturn < 0)
    {
      throw new IndexOutOfBoundsException("Argument cannot be neagtive (cbReturn).");
    }
    byte[] output = new byte[cbReturn];
    int position = 0;
    
    DigestCodec hash = RandomBytes.createDigest(this.hashName);
    
    byte[] counter = new byte[4];
    // The digest size is divided by 8 to get bytes per block; with a 20-byte digest and cbReturn
    // 30, block 0 fills 20 bytes and block 1 the last 10.
    int hLen = RandomBytes.getDigestSize(hash) / 8;
    for (int index = 0; position < cbReturn; position += hLen)
    {
      counter[0] = ((byte)(index >> 24));
      counter[1] = ((byte)(index >> 16));
      counter[2] = ((byte)(index >> 8));
      counter[3] = ((byte)index);
      
      byte[] temp = new byte[rgbSeed.length];
      hash.process(rgbSeed, 0, rgbSeed.length, temp, 0);
      
      hash.update(counter, 0, 4);
      byte[] block = RandomBytes.finishDigest(hash);
      if (hLen <= cbReturn - position) {
        System.arraycopy(block, 0, output, position, hLen);
      } else {
        System.arraycopy(block, 0, output, position, cbReturn - position);
      }
      // Resetting makes each block start over from the seed; cbReturn 0 returns an empty array
      // without hashing.
      hash.reset();
      
      index++;
    }
    return output;
  }
}
