/*
 * ASN.1 sequence of certificate extensions: children created during parsing are
 * CertificateExtension objects. writeTo encodes each child in order into a scratch buffer, tags
 * that buffer as a sequence and hands the finished element to the output.
 */
package SelveVik;

class ExtensionList extends ElementGroup
{
	public ExtensionList()
	{
		expectedTag = 0x30;	//	T_sequence
	}

    @Override
    public void writeTo( BerBuffer asnout ) throws ProviderException
    {
        // Encoding into a separate buffer means that asnout receives nothing if a child fails type
        // validation partway through.
        BerBuffer better = new BerBuffer();
        for ( int i = 0; i < children.size(); i++ )
        {
            // Only CertificateExtension children are allowed; any other type fails with code 222.
            if ( children.get( i ) instanceof CertificateExtension )
            {
                ((CertificateExtension) children.get( i )).writeTo( better );
            }
            else
            {
                // 0x00DE - Type validation error in Extensions.
                throw new ProviderException( 222,
                    "Type validation error in Extensions." );
            }
        }
        better.setTagNo( expectedTag );
		asnout.writeChild( better.buildResult() );
    }

	@Override
	protected Asn1Object createChild()
	{
		return new CertificateExtension();
	}
}
