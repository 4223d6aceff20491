package SelveVik;

class TextBuffer
{
  private byte[] data;
  private int len;

  @Override
  public String toString()
  {
    // Decodes only the first len bytes of the buffer.
    return EncodingUtils.decodeRange(data, 0, len);
  }

}
