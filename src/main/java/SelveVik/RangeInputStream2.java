package SelveVik;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that limits the amount of data the user can read from the
 * source stream
 */
class RangeInputStream2 extends InputStream {

  /**
   * Input stream this stream should read data from
   */
  private InputStream source;
  /**
   * amount of bytes remaining that can be read
   */
  private long remaining;
  /**
   * the caught exception
   */
  private IOException pendingError = null;
  private boolean closeSource = true;
  
  /**
   * Instantiates a new range input stream.
   * @param source the source
   * @param offset the offset
   * @param remaining the remaining
   */
  RangeInputStream2(InputStream source, long offset, long remaining,boolean closeSource) {
    this.source = source;
    //skip offset
    try {
      long left = offset;
      while (left > 0) {
        long n = source.skip(left);
        if (n <= 0) {
          if (source.read() == -1)
            break;
          n = 1;
        }
        left -= n;
      }
      if (left != 0)
        pendingError = new IOException();
    } catch (IOException e) {
      pendingError = e;
    }
    this.remaining = remaining;
    this.closeSource=closeSource;
  }

  @Override
  public int read() throws IOException {
    if (pendingError != null)
      throw pendingError;
    // Remaining -1 means no limit; zero or below other than -1 reads as end of stream.
    if (remaining == -1)
      return source.read();
    else if(remaining>0){
      remaining--;
      return source.read();
    }else
      return -1;
  }
  
  @Override
  public void close() throws IOException{
    // With closeSource false the caller keeps ownership of the source.
    if(closeSource)source.close();
  }

}
