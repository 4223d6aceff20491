package SelveVik;

/**
 * Provides a byte buffer that can be used to generate a byte array.
 */
public class GrowableByteBuffer
{
  public static final byte[] EMPTY_BYTES = new byte[0];

  private byte[] buffer;
  private int count;
  private String encoding = "utf-8";
  private int fixedSize;

  /**
   * Constructs a GrowableByteBuffer object using the specified options.
   */
  public GrowableByteBuffer()
  {
    this.buffer = new byte[256];
    this.fixedSize = -1;
  }

  /**
   * Constructs a GrowableByteBuffer object using the specified options.
   * @param fixedSize the fixed size of the buffer
   */
  public GrowableByteBuffer(int fixedSize)
  {
    this.buffer = new byte[fixedSize];
    this.fixedSize = fixedSize;
  }

  /**
   * Sets the character encoding that is used to decode.
   * @param encoding the encoding name that is used to decode
   * @return this object for chaining
   */
  public GrowableByteBuffer setEncoding(String encoding)
  {
    this.encoding = encoding;
    return this;
  }

  /*
   * Resets this buffer.
   */
  public void reset()
  {
    this.count = 0;
    // If fixedSize is set, restore the buffer to that size.
    if (this.fixedSize != -1 && this.buffer.length != this.fixedSize) {
      this.buffer = new byte[fixedSize];
    }
  }

  /**
   * Appends data to this buffer.
   * @param data the data
   * @throws FunctionException if an error occurs
   * @return this object for chaining
   */
  public GrowableByteBuffer append(byte[] data) throws CodedException2
  {
    return append(data, 0, data.length);
  }

  /**
   * Appends data to this buffer.
   * @param data the data
   * @param start the start offset
   * @param end the end offset
   * @return this object for chaining
   * @throws FunctionException if an error occurs
   */
  public GrowableByteBuffer append(byte[] data, int start, int end) throws CodedException2
  {
    if (data != null) {
      int length = end - start;
      ensureCapacity(length);
      System.arraycopy(data, start, this.buffer, this.count, length);
      this.count += length;
    }
    return this;
  }

  /**
   * Appends data to this buffer.
   * @param data the data
   * @throws ClientException if an error occurs
   * @return this object for chaining
   */
  public GrowableByteBuffer append(byte data) throws ClientException
  {
    ensureCapacity(1);
    this.buffer[this.count++] = data;
    return this;
  }

  /**
   * Deletes a subsequence from this buffer.
   * @param start the start offset
   * @param end the end offset
   * @return this object for chaining
   */
  public GrowableByteBuffer delete(int start, int end)
  {
    if (0 <= start && start < end && end <= this.count) {
      System.arraycopy(this.buffer, end, this.buffer, start, this.count - end);
      this.count -= end - start;
    }
    return this;
  }

  private void ensureCapacity(int delta) throws ClientException
  {
    int required = this.count + delta;
    if (this.buffer.length < required) {
      try {
        byte[] newData = new byte[required + required / 4];
        System.arraycopy(this.buffer, 0, newData, 0, this.count);
        this.buffer = newData;
      } catch (OutOfMemoryError e) {
        throw new ClientException("Java heap space out of memory.");
      }
    }
  }

  /**
   * Gets the buffer as a byte array.
   * @return the byte array
   * @see #length()
   */
  public byte[] toByteArray()
  {
    byte[] result = new byte[this.count];
    System.arraycopy(this.buffer, 0, result, 0, this.count);
    return result;
  }

  /**
   * Gets the length of this buffer.
   * @return the length
   * @see #toByteArray()
   */
  public int length()
  {
    return this.count;
  }

  /**
   * Decodes and removes the leading bytes that form complete UTF-8 characters;
   * an incomplete sequence at the end stays in the buffer.
   * @return the decoded string
   * @throws ClientException if an error occurs
   */
  public String takeCompleteUtf8() throws ClientException
  {
    if (this.count == 0) {
      return "";
    }
    int removeLen = 0;
    int index = 0;
    while (true) {
      byte chunk = this.buffer[this.count - 1 - index];
      boolean found = false;
      if ((chunk & 0x80) == 0) {
        break; // Done
      }
      for (int i = utf8LeadMasks.length; i > 0; i--) {
        if ((chunk & utf8LeadMasks[i - 1]) == utf8LeadMasks[i - 1]) {
          removeLen = (i - index) == 0 ? 0 : index + 1;
          found = true;
          break;
        }
      }
      if (found) {
        break; // Done
      }
      ++index;
      if (index >= this.count) {
        break; // Done
      }
    }
    String result = StringUtil.decode(this.buffer, 0, this.count - removeLen, "utf-8");
    delete(0, this.count - removeLen);
    return result;
  }

  @Override
  public String toString()
  {
    return new String(this.buffer, 0, this.count);
  }

  /**
   * Gets this buffer as a string by decoding with the buffer's encoding.
   * @return the string
   * @throws FunctionException if an error occurs
   * @see GrowableByteBuffer#length()
   * @see GrowableByteBuffer#toByteArray()
   */
  public String decode() throws CodedException2
  {
    return StringUtil.decode(this.buffer, 0, this.count, this.encoding);
  }

//------[Private]----------------------------------------------------------------------------------------------------

  /*
   * Valid UTF-8 lead byte masks.
   */
  private static byte[] utf8LeadMasks = new byte[] {
    (byte)0xC0, (byte)0xE0, (byte)0xF0, (byte)0xF8, (byte)0xFC
//  110xxxxx,   1110xxxx,     11110xxx,  111110xx, 1111110x
  };
}
