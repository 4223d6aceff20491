/*
 * Turns the inherited generator's 32-bit outputs into a byte stream, four big-endian bytes per
 * nextInt call, and reseeds the generator from a byte array. applyKeystream keeps the unused tail
 * of the last word in counterBlock and position, so successive calls continue one unbroken byte
 * sequence however the requests are split.
 */
package SelveVik;

public class ByteBlockStream extends IsaacRandom
{
  private byte[] counterBlock = new byte[4];

  private int position = 0;

  /**
   * Overwrites data with the next stream bytes; e.g. 6 bytes from a fresh state take one full word
   * and half of a second, leaving position 2, so a following 3-byte call takes the two saved bytes
   * and then one from a new word.
   */
  public void applyKeystream( byte[] data )
  {
    if ( ( data == null ) || ( data.length == 0 ) )
    {
      return;
    }
    int j = 0;
    int k = 0;

    byte[] block = this.counterBlock;
    if ( this.position > 0 )
    {
      // use up the bytes left over from the previous block first
      int i = data.length - k < 4 - this.position ? data.length - k
          : 4 - this.position;

      System.arraycopy( this.counterBlock, this.position, data, j, i );

      this.position += i;
      j += i;
    }
    int m = 0;
    for ( m = data.length - j; m > 0; m = data.length - j )
    {

      writeIntBigEndian( nextInt(), block, 0 );

      int i = m > 4 ? 4 : m;

      System.arraycopy( block, 0, data, j, i );
      j += i;
      this.position += i;
    }
    this.counterBlock = block;
    this.position %= 4;
  }

  public void encryptBlocks( byte[] data )
  {
    if ( ( data == null ) || ( data.length == 0 ) )
    {
      return;
    }
    // Pads with zeros to a multiple of four, so 5 input bytes become 8 bytes and two seed words.
    byte[] padded = new byte[( data.length + 3 ) / 4 * 4];
    System.arraycopy( data, 0, padded, 0, data.length );
    int[] words = new int[( data.length + 3 ) / 4];
    for ( int i = 0; i < words.length; i++ )
    {
      words[i] |= readIntBigEndian( padded, i * 4 );
    }
    seed( words );
  }

  private static void writeIntBigEndian( int value, byte[] buffer,
      int offset )
  {
    buffer[offset] = ( (byte) ( value >>> 24 ) );
    buffer[( offset + 1 )] = ( (byte) ( value >>> 16 ) );
    buffer[( offset + 2 )] = ( (byte) ( value >>> 8 ) );
    buffer[( offset + 3 )] = ( (byte) value );
  }

  private static int readIntBigEndian( byte[] buffer, int offset )
  {
    // Bytes are masked to their unsigned value before shifting, so no byte sets the bits of
    // another.
    return ( buffer[offset] & 0xFF ) << 24
        | ( buffer[( offset + 1 )] & 0xFF ) << 16
        | ( buffer[( offset + 2 )] & 0xFF ) << 8 | ( buffer[( offset + 3 )] & 0xFF );
  }
}
