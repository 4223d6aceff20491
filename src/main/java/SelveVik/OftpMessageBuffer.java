package SelveVik;

public class OftpMessageBuffer
{
  protected static RandomByteGenerator codec = null;

  static
  {
    try
    {
      // A failure here is swallowed, which leaves codec null.
      codec = new SecureRandomGenerator();
    }
    catch (Exception generalException)
    {
    }
  }

  public static int toUnsignedShort(byte msb, byte lsb)
  {
    // Masking with 0xFF stops sign extension, so 0xFF,0xFF gives 65535 rather than -1.
    return ((msb & 0xFF) << 8) | (lsb & 0xFF);
  }

  // Protected Members.

  protected byte[] buffer = CryptoConfigBase.EMPTY_BYTES;
  protected int length = 0;
  protected int position = 0;

  /**
   * Create a message buffer.  If isLengthRequired is true, this will ensure that
   * a place to write the length is created first.  This will take up the first
   * four bytes.
   */
  OftpMessageBuffer(boolean isLengthRequired)
  {
    if (isLengthRequired)
    {
      // Start out with four bytes.  These will get swapped out
      // in a write length call.
      writeBytes(new byte[4]);
    }
    else
    {
      // We're not adding the length call
      this.buffer = CryptoConfigBase.EMPTY_BYTES;
    }
  }

  public byte[] getBuffer()
  {
    return buffer;
  }

  public int getDataLength()
  {
    // Assumes the buffer was created with its four-byte length placeholder; otherwise the result
    // is four too small.
    return this.length - 4;
  }

  public byte[] toByteArray()
  {
    if (this.length == this.buffer.length)
    {
      return this.buffer;
    }
    else
    {
      return StringUtil.copyRange(this.buffer, 0, this.length);
    }
  }

  /**
   * Write the length bytes to the start of the buffer
   */
  public void writeLength() throws ProviderException
  {
    // The first byte is fixed at 0x10 and the next three carry the low 24 bits of the backing
    // array's length, which is the full capacity and not only the written data. This needs at
    // least four bytes in the buffer, so the buffer must have been created with isLengthRequired.
    byte[] buffer = new byte[] {
                 0x0010,
                 (byte)((this.buffer.length & 0x00FF0000) >> 16),
                 (byte) ((this.buffer.length & 0x0000FF00) >> 8),
                 (byte) (this.buffer.length & 0x000000FF)};

    for (byte i = 0; i < buffer.length; i++)
    {
      this.buffer[i] = buffer[i];
    }
  }

  /**
   * Create enough room to write the indicated number of bytes in the internal buffer.
   */
  protected void ensureCapacity(int byteCount)
  {
    int newBufferLen = this.length + byteCount;
    int delta = newBufferLen - this.buffer.length;
    if (delta > 0)
    {
      // This equals length + byteCount, so the array grows only to the exact size needed. Repeated
      // single-byte writes therefore copy the buffer each time.
      newBufferLen = this.length + delta;
      byte[] newBuffer = new byte[newBufferLen];
      System.arraycopy(this.buffer, 0, newBuffer, 0, this.length);
      this.buffer = newBuffer;
    }
  }

  /**
   * Add the byte array to the message buffer
   */
  public void writeBytes(byte[] bytes)
  {
    writeBytesRange(bytes, 0, bytes.length);
  }

  /**
   * Add a range's worth of bytes to the message buffer
   */
  public void writeBytesRange(byte[] bytes, int offset, int count)
  {
    ensureCapacity(count);
    // Writes go at position, and length advances with it, so the two stay equal.
    System.arraycopy(bytes, offset, this.buffer, this.position, count);
    this.position += count;
    this.length += count;
  }

  /**
   * Writes the encoded string into the buffer
   */
  public void writeString(String s)
  {
    byte[] outBuff = StringUtil.encodeString(s);
    ensureCapacity(outBuff.length);
    writeBytes(outBuff);
  }

  /**
   * Write a string to the stream that is padded with spaces on the right hand
   * side to be the correct size
   * @param s       The string to write.
   * @param size    The size of the field.
   * @param fldName The name of the field for exception processing.
   * @throws ProviderException When the string is too large for the field.
   */
  public void writeFixedString(String s, int size, String fldName) throws ProviderException
  {
    String output=s;
    if (output.length() > size)
    {
      // Oversize values are rejected rather than truncated; padding is counted in chars before
      // encoding.
      throw new ProviderException(202, fldName + " is too long.  Must be no larger than " + size + " characters.");
    }
    while (output.length() < size)
    {
      output = output + " ";
    }
    writeString(output);
  }

  /**
   * Ensures that a value written to one of these fields is padded to its
   * maximum size.
   */
  public void writeZeroPaddedLong(long l, int digits, String field) throws ProviderException
  {
    String output = l + "";
    if (output.length() > digits)
    {
      throw new ProviderException(202, field + " value is too large.");
    }
    while (output.length() < digits)
    {
      // Left-padding a negative number puts zeros before the minus sign, e.g. -5 with 3 digits
      // gives "0-5".
      output = "0" + output;
    }
    writeString(output);
  }

  /**
   * This method writes a single byte to the buffer
   */
  public void writeUnsignedByte(int b)
  {
    writeByte((byte)b);
  }

  public void writeByte(byte b)
  {
    ensureCapacity(1);
    this.buffer[this.position++] = b;
    this.length++;
  }

  // Names the OFTP session classes use for the writers above.
  public void append(String s) { writeString(s); }
  public void append(byte[] bytes) { writeBytes(bytes); }
  public void append(byte b) { writeByte(b); }
  public void append(byte[] bytes, int offset, int count) { writeBytesRange(bytes, offset, count); }
  public void appendNumber(long l, int digits, String field) throws ProviderException { writeZeroPaddedLong(l, digits, field); }
  public void finish() throws ProviderException { writeLength(); }
  public byte[] getBytes() { return toByteArray(); }
  public int length() { return getDataLength(); }
}
