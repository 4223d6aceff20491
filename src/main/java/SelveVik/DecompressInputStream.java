package SelveVik;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class decorates an InputStream and decompresses the data read with an InflaterEngine.
 */
public class DecompressInputStream extends InputStream implements ReadableStream {
  protected InflaterEngine engine;
  protected InputStream input;
  protected byte[] buffer;
  protected int lastRead;
  protected boolean closed;
  protected ChecksumSink checksum = null;
  protected boolean eof = false;
  protected long length = 0L;

  int expectedChecksum = 0;
  private byte[] singleByte = new byte[1];
  private boolean allowEmpty = false;

  /**
   * Creates a new decompressing input stream.
   *
   * @param input the InputStream to read the input from.
   */
  public DecompressInputStream(InputStream input) {
    // Uses a 4096-byte buffer for the compressed input, with no checksum.
    this(input, new InflaterEngine(), 4096);
  }

  /**
   * Creates a new decompressing input stream.
   *
   * @param input  the InputStream to read the input from.
   * @param engine the InflaterEngine to decompress the data with.
   * @param size   the size of the buffer for the compressed input
   */
  public DecompressInputStream(InputStream input,
                               InflaterEngine engine, int size) {
    this.input = input;

    this.engine = engine;
    lastRead = 0;
    buffer = new byte[size];
    expectedChecksum = 0;
    closed = false;

  }

  public DecompressInputStream(InputStream input,
                               InflaterEngine engine, int size,
                               int expectedChecksum,
                               boolean hasChecksum) {
    this.input = input;

    this.engine = engine;
    lastRead = 0;
    buffer = new byte[size];
    // The checksum is only computed when hasChecksum is set. An expected value of 0 turns the
    // check off in close.
    if(hasChecksum) {
      checksum = new Crc32Calc();
      this.expectedChecksum = expectedChecksum;
    }
    closed = false;
  }

  public boolean isClosed() {
    return closed;
  }

  @Override
  public int available() throws IOException {
    if(closed) {
      throw new IOException("Input stream was already closed.");
    }

		// Returns 1 while data may remain, not a byte count.
		return engine.isFinished() ? 0 : 1;
  }

  /**
   * Closes the stream.   This method checks the checksum if one is expected,
   * and closes the underlying input stream if requested.
   *
   * @throws IOException if an I/O error occured.
   */
  @Override
  public void close() throws IOException {
    if(closed) { return; }

    if(expectedChecksum != 0) {
      if(checksum != null) {
        // The checksum is checked only in close, so a mismatch is found only after everything has
        // been read.
        if(expectedChecksum != checksum.getValue()) {
          throw new ProviderException(127, "The CRC checksum is incorrect.");
        }
      }
    }

    if(engine.isFinished()) {
      finishStream();
    }

    if(eof) {
      input.close();
    }

    closed = true;
  }

  /**
   * Sets if the underlying input stream should be closed when this stream is closed.
   */
  public void setEof(boolean b) {
    eof = b;
  }

  private boolean finished = false;

  /**
   * With raw mode a read that finds no input returns 0 instead of waiting for more, for input
   * that is handed in piece by piece.
   */
  public void setRawMode(boolean b) {
    allowEmpty = b;
  }

  /** More input may follow an end of the input stream (see setFinished). */
  public void setAllowTrailing(boolean b) {
    setFinished(b);
  }

  public void setFinished(boolean b) {
    // Sets whether more input may follow an end of the input stream.
    finished = b;
  }

  /**
   * Fills the buffer by reading input stream and supplying data to the inflater engine.
   *
   * @return the count of compressed bytes that were read
   * @throws IOException if an I/O error occurred
   */
  protected int fillBuffer() throws IOException {
    lastRead = input.read(buffer, 0, buffer.length);
    // At end of input read returns -1, which is still added here, so length drops by one.
    length += lastRead;

    if(finished) {
      // After setFinished, a read of zero or fewer bytes returns 0 without telling the engine that
      // input has ended.
      if(lastRead <= 0) { return 0; }
    }

    if(lastRead < 0) {
      engine.endOfInput();
    } else if(lastRead > -1) {
      engine.setInput(buffer, 0, lastRead);
    }

    return lastRead;
  }

  /**
   * Reads one byte from the stream.   This method will block if no
   * input is available.
   *
   * @return the byte or -1 if the end of stream occurred.
   * @throws IOException if an I/O error occurred.
   */
  @Override
  public int read() throws IOException {
    if(read(singleByte, 0, 1) > 0) {
      return singleByte[0] & 0xFF;
    } else {
      return -1;
    }
  }

  /**
   * Reads uncompressed data from the stream.   This method will block
   * until some input can be decompressed.
   *
   * @param buf the buffer to read the data into.
   * @param off the offset into buf to store the read data.
   * @param len the maximum number of decompressed data bytes to read.
   * @return the number of read bytes or -1 if the end of the compressed
   * input stream is reached.
   * @throws IOException if an I/O error occurred.
   */
  @Override
  public int read(byte[] buf, int off, int len) throws IOException {
    if(closed) {
      throw new IOException("Input stream was already closed.");
    }

    // A negative len is not rejected here.
    if(off < 0 || off + len > buf.length) {
      throw new ArrayIndexOutOfBoundsException("Array index out of bounds.");
    }

    int r;
    for(;;) {
      int count = engine.inflate(buf, off, len);
      if(checksum != null) {
        // The checksum is updated with the inflated output, not with the compressed input.
        checksum.update(buf, off, count);
      }

      if(count > 0) {
        return count;
      } else {
        // A count of zero is end of stream only when the engine is finished; otherwise the loop
        // asks for more input.
        if(engine.isFinished()) { return -1; }
      }

      if(engine.needsInput()) {
        try {
          r = fillBuffer();

          // A fill that returns 0 ends the read with 0 only when allowEmpty is set; otherwise the
          // loop keeps going.
          if(r == 0) {
            if(allowEmpty) {
              return 0;
            }
          }
        } catch(ProviderException ex) {
          if(count > 0) {
            return count;
          } else {
            throw ex;
          }
        }
      } else {
        // no output, not finished and no input wanted
        throw new ProviderException(199, "Internal error.");
      }
    }
  }

  /**
   * Skips the given number of uncompressed bytes in the stream.
   *
   * @param n the number of bytes to skip.
   * @return the number of bytes actually skipped.  This number may be
   * smaller than the requested number of bytes if the end of stream is
   * reached.
   * @throws IOException if an I/O error occurred.
   */
  @Override
  public long skip(long n) throws IOException {

		// Skip in chunks of 1000 bytes.
		byte[] tempBuffer = new byte[1000];
		long skippedCount = n;
		while(n > 0) {
			int count = read(tempBuffer, 0,
							 ((n > 1000) ? 1000 : (int) n));
			if(count <= 0) {
				break;
			}
			n -= count;
			if(n == 0) {
				break;
			}
		}

		// Returns the bytes actually skipped. It can be less than n at end of stream.
		return skippedCount - n;
  }

  @Override
  public long getLength() {
    return length;
  }

  public void setAllowEmpty(boolean b) {
    allowEmpty = b;
  }

  protected int readChecksum() throws IOException {
    byte[] buffer = new byte[4];

    // Read 4 bytes (checksum value)
    for(int i = 0; i < 4; i++) {
      int result = input.read();
      length++;
      if(result == -1) {
        throw new IOException("Could not read from underlying input stream.");
      }
      buffer[i] = (byte) result;
    }

    // little-endian
    return readLittleEndian(buffer, 0, 4);
  }

  /**
   * Reads in little endian order.
   *
   * @param buffer the data to read from.
   * @param off    the offset to read from.
   * @param n      the number of bytes to read.
   */
  protected int readLittleEndian(byte[] buffer, int off, int n)
      throws IOException {
    int result = 0;
    for(int i = n - 1; i >= 0; i--) {
      // The highest byte is read first, so bytes 01 02 03 04 give 0x04030201.
      result = (result << 8) + (buffer[off + i] & 0xFF);
    }
    return result;
  }

  /**
   * Called when the last byte of the stream has been read.   It should
   * do any cleanup action and possibly check the checksums.
   *
   * @throws java.io.IOException if an I/O error occurred.
   *                             Default implementation does nothing.
   */
  protected void finishStream() throws IOException {
  }

  /**
   * Reads and discards one header byte.
   */
  protected void readHeaderByte() throws IOException {
    int compressionInfo = input.read();
    if(compressionInfo == -1) {
      throw new ProviderException(102, "The header is invalid.");
    }

    length++;
  }

  /**
   * Reads the footer: the bytes left in the engine, completed from the input stream.
   *
   * @param required
   * @return
   */
  protected byte[] readFooter(int required) throws ProviderException {
    byte[] returnV = new byte[required];
    byte[] buffer = engine.getRemaining(required);
    // getRemaining must not return more than required bytes, or the arraycopy overflows.
    System.arraycopy(buffer, 0, returnV, 0, buffer.length);

    if(buffer.length < required) {
      try {
        for(int i = buffer.length; i < required; i++) {
          int newValue = input.read();
          length++;
          if(newValue == -1) {
            throw new ProviderException(127,
                                        "The footer is truncated or absent.");
          }
          returnV[i] = (byte) newValue;
        }
      } catch(IOException ee) {
        throw new ProviderException(127,
                                    "The footer is truncated or absent.");
      }
    }

    return returnV;
  }
}
