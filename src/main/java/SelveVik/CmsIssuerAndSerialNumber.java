package SelveVik;

/** A record read from a parser, followed by its content bytes */
class CmsIssuerAndSerialNumber {

  public AttributeList records = new AttributeList();
  /**
   * Starts empty rather than null, so data can be read before readFrom runs.
   */
  public byte[] data = CryptoConfigBase.EMPTY_BYTES;

  /**
   * Reads a sequence holding the records followed by the content bytes; the begin and end calls
   * must bracket both reads.
   */
  public void readFrom(AsnParser r) {
    r.beginSequence();
    records.readFrom(r);
    data = r.readContentBytes();
    r.endSequence();
  }
}
