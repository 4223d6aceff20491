/*
 * Decompresses a zlib stream. It checks the two-byte header, inflates the body through the base
 * stream, keeps an Adler-32 checksum of the output and compares it with the four-byte footer at
 * the end. The header is read in the constructor unless that is disabled, and otherwise on the
 * first read.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;

public class ZlibInputStream extends DecompressInputStream {
  private boolean headerRead = false;
  private static int CHECKSUM_LENGTH = 4;
  private Adler32Checksum checksum;
  
  public ZlibInputStream(InputStream in) throws IOException {
    this(in, true);
  }
  public ZlibInputStream(InputStream in, boolean readHeader) throws IOException {
    super(in, new InflaterEngine(), 4096);
    this.checksum = new Adler32Checksum();
    if (readHeader) {
      readZlibHeader();
    }
  }

  public void readZlibHeader() throws IOException {
    int cmf = this.input.read();
    if (cmf == -1) {
      throw new IOException("The ZLIB header is invalid.");
    }
    
    int flg = this.input.read();
    if (flg == -1) {
      throw new IOException("The ZLIB header is invalid.");
    }

    // The low four bits of the first byte must be 8 (deflate), and a value above 127 means the
    // window size field is over 7.
    if ((cmf & 0xF) != 8) {
      throw new IOException("Unsupported compression algorithm, or stream is not in zlib format.");
    }

    if (cmf > 127) {
      throw new IOException("Unsupported LZ77 window size.");
    }

    if ((flg & 0x20) == 32) {
      throw new IOException("Dictionaries are not supported.");
    }

    // The two bytes read as one big-endian number must divide evenly by 31; for example, 0x78 0x9C
    // gives 30876, which is 31 × 996.
    if (((cmf << 8) + flg) % 31 != 0) {
      throw new IOException("FCHECK value is incorrect.");
    }

    this.length += 2L;
    
    this.headerRead = true;
  }
  
  public void setHeaderRead(boolean headerRead) {
    this.headerRead = headerRead;
  }

  @Override
  public int read(byte[] b, int offset, int size) throws IOException {
    if (!this.headerRead) {
      readZlibHeader();
    }
    
    int bytes = super.read(b, offset, size);
    // Only bytes actually returned are added to the checksum, so it covers exactly the
    // decompressed output.
    if (bytes > 0) {
      this.checksum.update(b, offset, bytes);
    }
    
    return bytes;
  }

  @Override
  protected void finishStream() throws IOException {
    byte[] existingChecksum = readFooter(CHECKSUM_LENGTH);
    byte[] checksumValue = this.checksum.toBytes();
    for (int i = 0; i < existingChecksum.length; i++) {
      if (existingChecksum[i] != checksumValue[i]) {
        throw new ProviderException(127, "The Adler-32 checksum is incorrect.");
      }
    } 
  }
}
