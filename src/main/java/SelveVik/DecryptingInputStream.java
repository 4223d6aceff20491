/*
 * Wraps a stream and decrypts it byte by byte. Each byte is xored with the next key byte from
 * ChecksumState, and the decrypted byte is fed to update. The key stream therefore depends on the
 * plaintext, and every byte must pass through in order. The constructor first consumes a 12-byte
 * header and checks it against the password.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;

class DecryptingInputStream
extends InputStream
{
  InputStream source;
  ChecksumState s;
  long crc, modTime;

  public DecryptingInputStream(InputStream source, byte[] password, long crc, long modTime)
      throws IOException
  {
    super();
    this.source = source;
    s = new ChecksumState(password);
    this.crc = crc;
    this.modTime = modTime;
    checkHeader();
  }
  
  private void checkHeader()
  throws IOException
  {
    int ch;
    byte z, crcExp, modTimeExp;
    
    for ( int i = 0; i < 12; i++ )
    {
      ch = source.read();
      // Only the last header byte is checked, and it passes if it equals either the top byte of
      // crc or the second byte of modTime.
      if ( i == 11 )
      {
        z = (byte)(ch ^ s.nextByte());
        crcExp = (byte)(crc >> 24);
        modTimeExp = (byte)(modTime >> 8);
        if ( z != crcExp && z != modTimeExp )
          throw new ProviderException(105, "The password supplied is incorrect.");
      }
      z = (byte)(ch ^ s.nextByte());
      s.update(z);
    }
  }
  
  @Override
  public int read()
  throws IOException
  {
    int c = source.read();
    if ( c == -1 )
      return -1;
    
    c = (c & 255) ^ s.nextByte();
    s.update((byte)c);
    
    return (c & 255);
  }
  
  @Override
  public int read(byte[] b, int ofs, int len)
  throws IOException
  {
    // At end of stream source returns -1, the loop does not run and -1 is passed on.
    int i, c, ld = source.read(b, ofs, len);
    byte z;
    
    for ( i = 0; i < ld; i++ )
    {
      c = b[ofs + i] & 255;
      z = (byte)(c ^ s.nextByte());
      b[ofs + i] = z;
      s.update(z);
    }
    return ld;
  }

  
}
