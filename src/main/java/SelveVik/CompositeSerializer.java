package SelveVik;

class CompositeSerializer
  extends Asn1Object
{
  ObjectIdentifier header = new ObjectIdentifier();

  Asn1Object footer = new Asn1Object();

  public CompositeSerializer()
  {
    // Expects a SEQUENCE tag; the footer is optional.
    expectedTag = 0x30;
    footer.setCheckTag( false );
  }

  @Override
  public void writeTo( BerBuffer a_DER ) throws ProviderException
  {
    // Parts are written to a separate parser first so the finished result can be passed on as one
    // unit.
    Asn1Parser _der = new Asn1Parser();
    header.writeTo( _der );
    footer.writeTo( _der );
    _der.setTagNo( expectedTag );
    a_DER.writeResult( _der.buildResult() );
  }

  @Override
  protected int decodeContent( byte[] a_DER, int a_Offset )
  {
    int _ret = a_Offset;

    _ret = header.decode( a_DER, _ret );
    // Decoding stops at the first part that is not complete and returns the offset reached.
    if ( !header.done )
      return _ret;

    _ret = footer.decode( a_DER, _ret );
    if ( !footer.done )
      return _ret;

    footer.expectTagFound();

    // Skips the end-of-contents marker after both parts.
    _ret = skipEndOfContents( a_DER, _ret );

    return _ret;
  }
}
