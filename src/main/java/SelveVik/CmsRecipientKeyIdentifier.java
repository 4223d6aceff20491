/*
 * Decodes a key identifier element: the content bytes come first, then an optional generalized
 * time, then an optional extra attribute.
 */
package SelveVik;

class CmsRecipientKeyIdentifier
{
    public byte[]	data = CryptoConfigBase.EMPTY_BYTES;
    public String 	name = null;
    public CmsOtherKeyAttribute   	extra = null;

    public void read( AsnParser asnin, int tag )
    {
        asnin.beginElement( tag );
            data = asnin.readContentBytes();
            // The extra attribute is read only when the time was present, because each optional
            // part is read only after the one before it.
            if ( asnin.hasMoreChildren() )
            {
                name = asnin.readGeneralizedTime();
                if ( asnin.hasMoreChildren() )
                {
                    extra = new CmsOtherKeyAttribute();
                    extra.readFrom( asnin );
                }
            }
        asnin.endElement();
    }
}
