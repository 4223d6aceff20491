package SelveVik;

/**
 * SEQUENCE of OtherPrimeInfo entries. Encoding rejects any child of another type with error 222.
 */
class OtherPrimeInfosSeq extends ExtensionBase {
  public OtherPrimeInfosSeq() {
    depth = 48;
  }

  @Override
  public void writeTo(Asn1Parser encoder) throws ProtocolException {
    Asn1Parser seq = new Asn1Parser();
    for (int i = 0; i < children.size(); i++) {
      if (!(children.get(i) instanceof OtherPrimeInfo))
        throw new ProtocolException(222, "Type validation error in OtherPrimeInfos."); 
      ((CompositeDecoder) children.get(i)).encode(seq);
    } 
    seq.setTagNo(depth);
    encoder.writeResult(seq.buildResult());
  }

  @Override
  protected Asn1Object createChild() {
    return new OtherPrimeInfo();
  }
}
