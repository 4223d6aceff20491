package SelveVik;

/**
 * Encodes or decodes a value in one of StringUtil's transfer formats (8 is hex): convert(2)
 * encodes the decoded bytes, convert(1) decodes the encoded ones. The directory client's
 * converter for control values and cookies.
 */
class ValueCodec
{
  private int format = 8;
  private byte[] decoded = new byte[0];
  private byte[] encoded = new byte[0];

  ValueCodec(Object owner, Object lock)
  {
  }

  public void setFormat(int value)
  {
    format = value;
  }

  public void setDecoded(byte[] value)
  {
    decoded = value == null ? new byte[0] : value;
  }

  public byte[] getDecoded()
  {
    return decoded;
  }

  public void setEncoded(byte[] value)
  {
    encoded = value == null ? new byte[0] : value;
  }

  public byte[] getEncoded()
  {
    return encoded;
  }

  public void convert(int direction) throws ProviderException
  {
    try
    {
      if (direction == 2)
      {
        encoded = StringUtil.encode(format, decoded);
      }
      else
      {
        decoded = StringUtil.decode(format, encoded);
      }
    }
    catch (IllegalArgumentException ex)
    {
      throw new ProviderException(500, "Cannot convert the value: " + ex.getMessage());
    }
  }
}
