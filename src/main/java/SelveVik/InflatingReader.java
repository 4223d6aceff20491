/*
 * Decodes compressed input into window through a state machine held in blockState. State 0 waits
 * for at least one input byte, builds the bit reader and archive stream once, then falls through
 * to state 1. State 1 copies bytes until window is full, returning false, or the stream ends,
 * moving to 7 and returning true. throwEndsEarly sets 14, after which the next call moves to 7 and
 * returns true. A ProtocolException with code 130 makes the call return false; other non-protocol
 * exceptions become code 104.
 */
package SelveVik;

class InflatingReader extends InflaterEngine
{
  private AsyncStreamReader decompressor = null;
  private ArchiveInputStream inputStream = null;
  private BitStreamInput inflater = null;
  
  public InflatingReader()
  {
  }

  /**
   * This must be called before the first decodeBlock, because state 0 passes decompressor to the
   * bit reader.
   */
  public void setSource(AsyncStreamReader streamReader)
  {
  this.decompressor = streamReader;
  }
  
  @Override
  protected boolean decodeBlock()
  {
  try
  {
  int ch;
  switch (this.blockState)
  {
  case 0:
    if (input.available() < 1)
      return false;

    inflater = new BitStreamInput(input, decompressor);
    inputStream = new ArchiveInputStream(inflater);
    inputStream.init();
    this.blockState = 1;

  case 1:
  while (window.remaining() > 0)
  {
  if ((ch = inputStream.read()) == -1)
      {
        this.blockState = 7;
        return true;
      }

      window.put(ch);
    }
    return false;

  case 14: // decompression ended early
      this.blockState = 7;
      return true;

  case 7: // end of compressed data
  return false;

  default:
  throw new ProtocolException(199, "End of case statement.");
    }
  }
  catch (ProtocolException pe)
  {
  if (pe.getErrorCode() == 130)
      return false;

    throw pe;
  }
  catch (Exception e)
  {
  // this indicates a possible error with the algorithm
  // or data itself and should be treated as fatal
  throw new ProtocolException(104, "Error decoding compressed data.");
  }
  }

  @Override
  public void throwEndsEarly()
  {
  this.blockState = 14; // decompression ended early
  }

}
