/*
 * Encodes and decodes the ASN.1 NULL value: writing emits only the tag with empty content, and
 * decoding rejects any nonzero content length.
 */
package SelveVik;

class AsnNull extends Asn1Object {
  public AsnNull() {
    super();
    // ASN.1 NULL tag
    expectedTag = 5;
  }

  @Override
  public void writeTo(BerBuffer asn1Parser) throws ProtocolException {
    asn1Parser.writeEmptyTagged(expectedTag);
  }

  @Override
  protected int decodeContent(byte[] inBytes, int offset) {
    if (length != 0) throw new ProtocolException(
        446,
        "Error decoding: malformed NULL.");
    return offset;
  }
}
