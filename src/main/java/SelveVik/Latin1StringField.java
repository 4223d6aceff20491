package SelveVik;

/**
 * A string encoded as ISO-8859-1, nested three levels deep inside the
 * content of this element.
 */
class Latin1StringField extends Asn1Object {

  /**
   * The String.
   */
  public String decoded = "";

  /**
   * Default Public Constructor.
   */
  public Latin1StringField() {
    super();
    expectedTag = 0x30;
  }

  /**
   * Decodes content.
   *
   * @param data the data to decode.
   * @param offset the offset into the data.
   * @return the next index.
   */
  @Override
  protected int decodeContent(byte[] data, int offset) {
    int nextIndex = super.decodeContent(data, offset);

    Asn1Object header1 = new Asn1Object();
    header1.setCheckTag(false);
    header1.decodeFully(content);

    Asn1Object header2 = new Asn1Object();
    header2.setCheckTag(false);
    header2.decodeFully(header1.content);

    Asn1Object header3 = new Asn1Object();
    header3.setCheckTag(false);
    header3.decodeFully(header2.content);

    byte[] stringData = header3.content;
    String encoding = "ISO-8859-1";
    try {
      decoded = new String(stringData, encoding);
    }
    catch (Exception ex) {
      decoded = "";
    }
    return nextIndex;
  }
}
