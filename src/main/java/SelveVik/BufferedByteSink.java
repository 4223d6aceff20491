package SelveVik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
  Collects the written bytes in memory.
*/
public class BufferedByteSink extends BinaryWriter {

  /**
   * Bytes accumulate here until reset(); ByteArrayOutputStream grows as needed, so there is no
   * fixed capacity.
   */
  private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

  @Override
  public void write(byte[] buf, int offset, int length) throws IOException {
    // Append the data to the end of the stream.
    try {
      buffer.write(buf, offset, length);
    }
    catch (Exception e) {
      fail(e);
    }
  }

// Utility Methods

  public int size() throws IOException {
    return buffer.size();
  }

  @Override
  public byte[] toByteArray() throws IOException {
    // ByteArrayOutputStream returns a new copy on each call, so later writes do not change an
    // array already returned.
    return buffer.toByteArray();
  }

  public void reset() throws IOException {
    buffer.reset();
  }

}
