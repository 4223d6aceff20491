/*
 * An ASN.1 element group whose children decode as CompositeDecoder attributes. writeTo encodes
 * each child into a scratch buffer, tags that buffer 0x31, the DER SET tag, and appends the result
 * to the caller's buffer.
 */
package SelveVik;

class Pkcs12AttributeSet extends ElementGroup
{
    public Pkcs12AttributeSet()
    {
        expectedTag = 0x31;
    }

    @Override
    public void writeTo( BerBuffer buf)
        throws ProviderException
    {
        // Children go into their own buffer so one tag wraps them all.
        BerBuffer sub = new BerBuffer();

        for (int i = 0;  i < children.size();  i++)
        {
            // Every child must be a CompositeDecoder (an Attribute); any other type fails the whole encoding.
            if (!(children.get(i) instanceof CompositeDecoder)) {
                throw new ProviderException( 222, "Type validation error in PKCS12AttrSet.");
            }
            ((CompositeDecoder) children.get(i)).writeTo( sub);
        }

        sub.setTagNo( expectedTag);
        buf.append( sub.buildResult());
    }

    @Override
    protected AsnDecoder createChild()
    {
        return new CompositeDecoder();
    }
}
