/*
 * Encodes and decodes a SEQUENCE of three parts, an integer header, a certificate body and an
 * attribute set, always handled in that order.
 */
package SelveVik;

/**
  Grouping class for header, body, and trailer.
*/
class Pkcs6ExtendedCertificateInfo extends Asn1Object {

  IntegerValue headerSection = new IntegerValue();
  X509CertificateStructure bodySection = new X509CertificateStructure();
  BerSetOfAttributes trailerSection = new BerSetOfAttributes();

  public Pkcs6ExtendedCertificateInfo() {
    // Constructed SEQUENCE tag.
    expectedTag = 48;
  }

  @Override
  public void writeTo(BerBuffer output) throws ProtocolException {
    // Each part writes into a fresh parser, which is then tagged and written out as one result.
    Asn1Parser content = new Asn1Parser();
    headerSection.writeTo(content);
    bodySection.writeTo(content);
    trailerSection.writeTo(content);
    content.setTagNo(expectedTag);
    output.writeResult(content.buildResult());
  }

  @Override
  protected int decodeContent(byte []data, int offset) {
    int current_pos;

    // Each part starts where the previous one ended; when a part reports done as false, decoding
    // stops there and returns that position.
    current_pos = headerSection.decode(data, offset);
    if (headerSection.done == false) {
      return current_pos;
    }

    current_pos = bodySection.decode(data, current_pos);
    if (bodySection.done == false) {
      return current_pos;
    }

    current_pos = trailerSection.decode(data, current_pos);
    if (trailerSection.done == false) {
      return current_pos;
    }

    // After all three parts, any end-of-contents marker is skipped.
    return skipEndOfContents(data, current_pos);
  }
}
