/*
 * Adapts a BitReader to InputStream. Each read returns the next 8 bits, and the AsyncStreamReader
 * is first asked to refill the reader whenever it is empty.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;

class BitStreamInput
  extends InputStream
{
  private BitReader bits = null;
  private AsyncStreamReader refiller = null;
  
  public BitStreamInput(BitReader paramBitReader, AsyncStreamReader paramAsyncStreamReader)
  {
    bits = paramBitReader;
    refiller = paramAsyncStreamReader;
  }
  
  @Override
  public int read()
    throws IOException
  {
    if (bits.isEmpty()) {
      refiller.readAll();
    }
    return bits.readBits(8);
  }
}
