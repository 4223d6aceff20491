package SelveVik;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps standard DEFLATE stream with ZLIB headers and trailer.
 */
public class ZlibOutput extends DeflatingOutputStream {
  private static byte[] zlibHeader = new byte[] { 0x78, (byte)0x9c };
  private Adler32Checksum compressor = new Adler32Checksum();
  // Without the header the output is raw deflate data, with neither zlib header nor trailer.
  private boolean useHeader = true;

  public ZlibOutput(OutputStream stream) {
    super(stream);
  }

  public void setUseHeader(boolean value) {
    useHeader = value;
  }

  /**
   * Compresses data and writes bytes, computes checksum of the original data.
   *
   * @throws IOException when the underlying stream cannot be written.
   */
  @Override
  public void write(byte[] buffer, int offset, int length) throws IOException {
    super.write(buffer, offset, length);
    // The checksum is taken over the uncompressed input, which is what the ZLIB trailer must
    // carry.
    compressor.update(buffer, offset, length);
  }

  /**
   * Writes standard 2-byte ZLIB header.
   */
  @Override
  protected void writeHeader() throws IOException {
    // Write standard ZLIB header
    if (useHeader)
      sink.write(zlibHeader, 0, 2);
  }

  /**
   * Writes the ZLIB trailer (checksum).
   */
  @Override
  protected void writeTrailer() throws IOException {
    // The trailer is written after the compressed data; bytes written later are not covered by it.
    byte[] trailer = compressor.toBytes();
    if (useHeader)
      sink.write(trailer, 0, trailer.length);
  }
}
