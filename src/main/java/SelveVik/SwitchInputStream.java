/*
 * Input stream that sends every read to primaryStream while selector is 0, and to secondaryStream
 * otherwise. close ignores both of those and closes only underlying, and only when closeUnderlying
 * is set. An IOException from that close is rethrown as ProtocolException.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;

//-----------------------------------------------------------------------------------

public class SwitchInputStream extends InputStream
{
  private InputStream underlying;
  private int selector;
  private InputStream primaryStream;
  private InputStream secondaryStream;
  private boolean closeUnderlying;

  //-----------------------------------------------------------------------------------

  @Override
  public int read() throws IOException
  {
    // Only 0 selects the primary stream, so any nonzero selector reads the secondary.
    if(selector==0)
      return primaryStream.read();
    else
      return secondaryStream.read();
  }

  //-----------------------------------------------------------------------------------

  @Override
  public int read(byte[] buf, int off, int len) throws IOException
  {
    if(selector==0)
      return primaryStream.read(buf, off, len);
    else
      return secondaryStream.read(buf, off, len);
  }

  //-----------------------------------------------------------------------------------

  /**
  * Closes the underlying stream if closeUnderlying is set.
  *
  */
  @Override
  public void close()
  {
    if(closeUnderlying)
    {
      try
      {
        underlying.close();
      }
      catch(IOException e)
      {
        throw new ProtocolException(e);
      }
    }
  }

  //-----------------------------------------------------------------------------------
}
