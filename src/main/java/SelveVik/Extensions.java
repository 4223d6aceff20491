package SelveVik;

class Extensions extends ExtensionBase
{
  public Extensions()
  {
    // ASN.1 SEQUENCE
    expectedTag = 0x30;
  }

  @Override
  public void writeTo(BerBuffer parser) throws ProtocolException
  {
    // The children are encoded into a separate builder and then wrapped under the SEQUENCE tag as
    // one child of parser.
    Asn1Parser builder = new Asn1Parser();
    for (int i = 0; i < children.size(); i++)
    {
      // Only GeneralName (SubjectAltNameExtension) children can be encoded. Any other type fails the whole write with
      // error 222.
      if (!(children.get(i) instanceof SubjectAltNameExtension))
      {
        throw new ProtocolException(222, "Type validation error in Extensions.");
      }
      SubjectAltNameExtension node = (SubjectAltNameExtension)children.get(i);
      node.writeTo(builder);
    }
    builder.setTagNo(expectedTag);
    parser.writeChild(builder.buildResult());
  }

  @Override
  protected Asn1Object createChild()
  {
    return new SubjectAltNameExtension();
  }
}
