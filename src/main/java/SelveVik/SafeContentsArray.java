/*
 * Reads and writes a PKCS#12 SafeContents sequence. Decoding builds a Pkcs12ContentDecoder for
 * each child, and writeTo encodes every child into one parser, tags it with expectedTag and writes
 * the result to out.
 */
package SelveVik;

// PKCS#12
class SafeContentsArray extends ExtensionBase
{
    public SafeContentsArray()
    {
        expectedTag = 48;
    }

    @Override
    public void writeTo(BerBuffer out) throws ProtocolException
    {
        Asn1Parser parser = new Asn1Parser();

        for (int i = 0; i < children.size(); i++)
        {
            // A child of any other type fails with error 222 before anything is written to out.
            if (!(children.get(i) instanceof Pkcs12ContentDecoder))
            {
                throw new ProtocolException(222, "Type validation error in SafeContents.");
            }

            ((Pkcs12ContentDecoder) children.get(i)).writeTo(parser);
        }

        parser.setTagNo(expectedTag);

        out.writeChild(parser.buildResult());
    }

    @Override
    protected AsnDecoder createChild()
    {
        return new Pkcs12ContentDecoder();
    }
}
