/*
 * Delta-codes a byte buffer in place with a stride set by write. Encoding replaces each byte with
 * its difference from the byte one stride earlier, and decoding adds that byte back. shiftSource
 * carries references between calls, so both directions must see the same chunks in the same order.
 * close zeroes the references.
 */
package SelveVik;

class DeltaFilter implements ByteStream
{
  int shiftCount = 1;

  byte[] shiftSource = new byte[256];

  @Override
  public void write( byte[] keyBytes ) {
    if( keyBytes != null && keyBytes.length > 0 ) {
      // The stride is the first key byte plus one, so 1 to 256, which fits shiftSource. Without a
      // key it stays 1.
      shiftCount = ( keyBytes[0] & 0xFF ) + 1;
    }
  }

  @Override
  public int read( byte[] buffer, int len, boolean isEncrypt ) {
    if( isEncrypt ) {
      encrypt( shiftSource, shiftCount, buffer, len );
    } else {
      decrypt( shiftSource, shiftCount, buffer, len );
    }
    
    return len;
  }

  @Override
  public void close() {
    clearState();
  }

  private void clearState() {
    for( int i = 0; i < shiftSource.length; ++i ) {
      shiftSource[i] = 0;
    }
  }

  private static void copyBytes( byte[] dst, int offset,
                    byte[] src, int from, int len )
  {
    for( int i = 0; i < len; ++i ) {
      dst[offset + i] = src[from + i];
    }
  }

  private static void encrypt( byte[] keystream, int stepCount, byte[] buffer, 
                                 int len ) 
  {
    int loop1 = 0;
    int ctpos = 0;
    
    byte[] prev = new byte[256];
    copyBytes( prev, 0, keystream, 0, stepCount );

    for( int start = 0; start < len; ) {
      loop1 = 0;

      while( loop1 < stepCount && start < len ) {

        ctpos = loop1;

        byte temp = buffer[start];
        // Example with stride 1 and zeroed state: 10, 13, 13 become 10, 3, 0. The plain byte, not
        // the output, becomes the next reference.
        buffer[start] = (byte)( temp - prev[ctpos] ); 

        prev[ctpos] = temp;

        loop1++;
        
        start++;
      }
    }

    // loop1 is now len mod stride. The rotation below puts the reference for the next call's first
    // byte at index 0.
    if( loop1 == stepCount ) {
      loop1 = 0;
    }

    copyBytes( keystream, 0, prev, loop1, stepCount - loop1 );
    copyBytes( keystream, stepCount - loop1, prev, 0, loop1 );
  }

  private static void decrypt( byte[] keystream, int stepCount, byte[] buffer, 
                                 int len ) 
  {
    int loop1 = 0;
    int ctpos = 0;
    
    byte[] prev = new byte[256];
    copyBytes( prev, 0, keystream, 0, stepCount );

    for( int start = 0; start < len; ) {
      loop1 = 0;

      while( loop1 < stepCount && start < len ) {

        ctpos = loop1;

        buffer[start] =
            (byte)( ( ( prev[ctpos] + buffer[start] ) ) & 0xFF );
        
        prev[ctpos] = buffer[start];

        loop1++;
        start++;
      }
    }

    if( loop1 == stepCount ) {
      loop1 = 0;
    }

    copyBytes( keystream, 0, prev, loop1, stepCount - loop1 );
    copyBytes( keystream, stepCount - loop1, prev, 0, loop1 );
  }
}
