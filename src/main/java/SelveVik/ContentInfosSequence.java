/*
 * Encodes a BER SEQUENCE of ContentInfo elements: writeTo serializes each child into a temporary
 * buffer, then tags it and writes it as one child of the target; createChild supplies
 * ContentInfoParser instances when decoding.
 */
package SelveVik;

class ContentInfosSequence extends ElementGroup {

  //~ Constructors .............................................................

  public ContentInfosSequence() {
    // constructed SEQUENCE tag
    tag = 48;
  }

  //~ Methods ..................................................................

  @Override
  public void writeTo(BerBuffer buffer)
      throws ProviderException {
    BerBuffer temp = new BerBuffer();

    for (int c = 0; c < children.size(); c++) {
      // A child of any other type aborts with error 222 before the target buffer is touched.
      if (!(children.get(c) instanceof ContentInfoParser)) {
        throw new ProviderException(222, "Type validation error in ContentInfos.");
      }
      ((ContentInfoParser) children.get(c)).writeTo(temp);
    }
    temp.setTagNo(tag);
    buffer.writeChild(temp.buildResult());
  }

  @Override
  protected AsnDecoder createChild() {
    return new ContentInfoParser();
  }
}
