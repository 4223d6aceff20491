/*
 * Encodes a sequence whose children must all be ChainedCodec instances, which is what createChild
 * supplies. writeTo writes each child into a fresh Asn1Parser, tags the result with expectedTag
 * and hands it to the encoder. A child of any other type aborts with ProtocolException 222.
 */
package SelveVik;

class OtherPrimeInfosSeq extends ExtensionBase {
  public OtherPrimeInfosSeq() {
    expectedTag = 48;
  }

  @Override
  public void writeTo(BerBuffer encoder) throws ProtocolException {
    Asn1Parser seq = new Asn1Parser();
    for (int i = 0; i < children.size(); i++) {
      if (!(children.get(i) instanceof ChainedCodec))
        throw new ProtocolException(222, "Type validation error in OtherPrimeInfos."); 
      ((ChainedCodec) children.get(i)).writeTo(seq);
    } 
    seq.setTagNo(expectedTag);
    encoder.writeResult(seq.buildResult());
  }

  @Override
  protected Asn1Object createChild() {
    return new ChainedCodec();
  }
}
