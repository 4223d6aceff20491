package SelveVik;

/**
 * Encodes a SEQUENCE of two integer items.
 */
class DualFieldEncoder extends Asn1Object
{
  ParamIntItem leftCodec = new ParamIntItem();
  ParamIntItem rightCodec = new ParamIntItem();

  public DualFieldEncoder()
  {
    // Tag 48 is used both when writing and when checking the tag on decode.
    expectedTag = 48;
  }

  /**
   * Writes the encoded sequence to the buffer.
   */
  @Override
  public void writeTo(BerBuffer buf) throws ProtocolException
  {
    // Both items are encoded into a scratch buffer first, so the outer length is known before the
    // sequence is written.
    Asn1Parser ebuf = new Asn1Parser();
    leftCodec.writeTo(ebuf);
    rightCodec.writeTo(ebuf);
    ebuf.setTagNo(expectedTag);
    buf.writeResult(ebuf.buildResult());
  }

  /**
   * Decodes from a byte array starting from the given offset, normally by a previous call to writeTo().
   *
   * @return the offset to the next available byte in the array.
   */
  @Override
  protected int decodeContent(byte[] buf, int ofs)
  {
    ofs = leftCodec.decode(buf, ofs);
    // If an item does not decode, this stops and returns its offset without reading further items.
    if (!leftCodec.done)
    {
      return ofs;
    }
    ofs = rightCodec.decode(buf, ofs);
    if (!rightCodec.done)
    {
      return ofs;
    }
    return skipEndOfContents(buf, ofs);
  }
}
