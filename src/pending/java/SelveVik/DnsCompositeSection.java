package SelveVik;

/**
  Grouping class for header, body, and trailer.
*/
class DnsCompositeSection extends Asn1Object {

  HeaderSection headerSection = new HeaderSection();
  AnswerSection bodySection = new AnswerSection();
  AuthoritySection trailerSection = new AuthoritySection();

  public DnsCompositeSection() {
    // Constructed SEQUENCE tag.
    expectedTag = 48;
  }

  @Override
  public void writeTo(Asn1Parser output) throws ProtocolException {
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

    current_pos = headerSection.decode(data, offset);
    if (headerSection.valid == false) {
      return current_pos;
    }

    current_pos = bodySection.decode(data, current_pos);
    if (bodySection.valid == false) {
      return current_pos;
    }

    current_pos = trailerSection.decode(data, current_pos);
    if (trailerSection.valid == false) {
      return current_pos;
    }

    return skipEndOfContents(data, current_pos);
  }
}
