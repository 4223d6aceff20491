/*
 * Base64-encodes the bytes of a wrapped stream as they are read. fillBuffer reads up to 196608
 * bytes and carries any incomplete 3-byte group in tmp to the next fill. It encodes the full
 * groups into buffer, adds CR LF after every 76 characters, and pads the last group with '=' at
 * end of input. read() serves bytes from buffer and refills it when they run out; the array read
 * loops over read().
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;

class Base64InputStream extends InputStream
{
  /**
   * Standard Base64 alphabet, indexed by 6-bit value.
   */
  private static final char[] bytes_64 = new char[64];
  
  /**
   * Large enough for one fill: 196608 input bytes give 65536 groups, which is 262144 characters
   * plus about 6900 line-break bytes, under 327680.
   */
  private byte[] buffer = new byte[1024 * 320];
  private int pos = 0;
  private int end = 0;
  
  /**
   * Characters on the current output line, kept across fills. After 19 groups it reaches 76, which
   * adds CR LF and resets the count.
   */
  private int total = 0;
  private InputStream inner = null;
  
  
  /**
   * Bytes left over from the last fill, zero to two, which are encoded first on the next fill.
   */
  private byte[] tmp = new byte[0];
  
  static {
    int i = 0;
    bytes_64[i++] = 'A';
    bytes_64[i++] = 'B';
    bytes_64[i++] = 'C';
    bytes_64[i++] = 'D';
    bytes_64[i++] = 'E';
    bytes_64[i++] = 'F';
    bytes_64[i++] = 'G';
    bytes_64[i++] = 'H';
    bytes_64[i++] = 'I';
    bytes_64[i++] = 'J';
    bytes_64[i++] = 'K';
    bytes_64[i++] = 'L';
    bytes_64[i++] = 'M';
    bytes_64[i++] = 'N';
    bytes_64[i++] = 'O';
    bytes_64[i++] = 'P';
    bytes_64[i++] = 'Q';
    bytes_64[i++] = 'R';
    bytes_64[i++] = 'S';
    bytes_64[i++] = 'T';
    bytes_64[i++] = 'U';
    bytes_64[i++] = 'V';
    bytes_64[i++] = 'W';
    bytes_64[i++] = 'X';
    bytes_64[i++] = 'Y';
    bytes_64[i++] = 'Z';
    bytes_64[i++] = 'a';
    bytes_64[i++] = 'b';
    bytes_64[i++] = 'c';
    bytes_64[i++] = 'd';
    bytes_64[i++] = 'e';
    bytes_64[i++] = 'f';
    bytes_64[i++] = 'g';
    bytes_64[i++] = 'h';
    bytes_64[i++] = 'i';
    bytes_64[i++] = 'j';
    bytes_64[i++] = 'k';
    bytes_64[i++] = 'l';
    bytes_64[i++] = 'm';
    bytes_64[i++] = 'n';
    bytes_64[i++] = 'o';
    bytes_64[i++] = 'p';
    bytes_64[i++] = 'q';
    bytes_64[i++] = 'r';
    bytes_64[i++] = 's';
    bytes_64[i++] = 't';
    bytes_64[i++] = 'u';
    bytes_64[i++] = 'v';
    bytes_64[i++] = 'w';
    bytes_64[i++] = 'x';
    bytes_64[i++] = 'y';
    bytes_64[i++] = 'z';
    bytes_64[i++] = '0';
    bytes_64[i++] = '1';
    bytes_64[i++] = '2';
    bytes_64[i++] = '3';
    bytes_64[i++] = '4';
    bytes_64[i++] = '5';
    bytes_64[i++] = '6';
    bytes_64[i++] = '7';
    bytes_64[i++] = '8';
    bytes_64[i++] = '9';
    bytes_64[i++] = '+';
    bytes_64[i++] = '/';
  }

  public Base64InputStream( InputStream inner ){
    this.inner = inner;
  }
  
  @Override
  public int read( byte bytes[], int off, int len ) throws IOException {
    // Returns -1 only when no byte is available. An IOException after the first byte is caught,
    // and the bytes copied so far are returned.
    int c = 0, rv;
    if( (rv = read()) == -1 ){
      return -1;
    }
    
    bytes[off] = (byte)rv;
    c = 1;
    
    try {
      for( ; c < len; c++ ){
        if( (rv = read()) == -1 ){
          return c;
        }
        bytes[off+c] = (byte)rv;
      }
    } catch( IOException ioe ){}

    return c;
  }
  
  @Override
  public int read( byte bytes[] ) throws IOException {
      return read( bytes, 0, bytes.length );
  }
  
  @Override
  public int read() throws IOException {
    if( pos >= end ) {
      fillBuffer();
      // A fill that produces nothing means end of input.
      if( end == 0 ){
        return -1;
      }
    }

    // The mask keeps results in 0 to 255, so -1 remains free as the end marker.
    return (int)buffer[pos++] & 0xff;
  }

  @Override
  public void close() throws IOException {
    inner.close();
  }
  
  private void fillBuffer() throws IOException
  {
    int buf_len = 1024 * 192;
    byte[] buf = new byte[buf_len];
    
    System.arraycopy( tmp, 0, buf, 0, tmp.length );
    
    // read bytes from source stream
    int size = inner.read( buf, tmp.length, buf.length - tmp.length );
    boolean eof = size < 0;
    size = size < 0 ? 0 : size;
    size += tmp.length;
    
    pos = 0;
    end = 0;
    
    // Example: 2 carried bytes plus 101 read give 103, so 34 groups are encoded and 1 byte is
    // carried.
    int sets = size / 3;
    tmp = new byte[size % 3];
    System.arraycopy( buf, size - tmp.length, tmp, 0, tmp.length );
    
    for( int i = 0; i < sets; ++i ) {
      // The masks clear the sign extension of Java's signed bytes before indexing the alphabet.
      buffer[end++] = (byte)bytes_64[( buf[i*3] >> 2 ) & 0x3f];
      buffer[end++] = (byte)bytes_64[(( buf[i*3] << 4) & 0x30) + ((buf[i*3+1] >> 4) & 0xf)];
      buffer[end++] = (byte)bytes_64[(( buf[i*3+1] << 2) & 0x3c) + ((buf[i*3+2] >> 6) & 0x3)];
      buffer[end++] = (byte)bytes_64[ buf[i*3+2] & 0x3f ];
      
      total += 4;
      
      if( total == 76 ) {
        buffer[end++] = CryptoConfigBase.CR_BYTE[0];
        buffer[end++] = CryptoConfigBase.LF_BYTE[0];
        total = 0;
      }
    }

    // One leftover byte gives two characters plus ==. Two leftover bytes give three characters
    // plus =.
    if( eof && tmp.length > 0)
    {
      if( tmp.length == 1 ) {
        buffer[end++] = 
            (byte)bytes_64[ (tmp[0] >>> 2 ) & 0x3f];
        buffer[end++] = 
            (byte)bytes_64[ (tmp[0] << 4 ) & 0x30];
        buffer[end++] = '=';
        buffer[end++] = '=';
      } 
      else if( tmp.length == 2 ) {
        buffer[end++] = 
            (byte)bytes_64[ (tmp[0] >>> 2 ) & 0x3f];
        buffer[end++] = 
            (byte)bytes_64[ ((tmp[0] << 4 ) & 0x30) + 
                            ((tmp[1] >>> 4 ) & 0xf) ];
        buffer[end++] = 
            (byte)bytes_64[ (tmp[1] << 2 ) & 0x3c]; 
        buffer[end++] = '=';  
      }
      tmp = new byte[0]; 
      total += 4;

      if( total == 76 ) {
        buffer[end++] = CryptoConfigBase.CR_BYTE[0];
        buffer[end++] = CryptoConfigBase.LF_BYTE[0];
        total = 0;
      }
    }

    // If fewer than three bytes arrived and end of input was not seen, read again instead of
    // reporting the end.
    if( !eof && end == 0 ) {
      fillBuffer();
    }
  }
}
