package SelveVik;

class ByteArrayWriter extends AsnDecoder
{
    public ByteArrayWriter()
    {
        // Tag 4 is used for both construction paths.
        this.expectedTag = 4;
    }

    public ByteArrayWriter(byte[] val)
    {
        this.expectedTag = 4;
        this.content = val;
    }

    @Override
    public void writeTo(BerBuffer coder)
        throws ProviderException
    {
        coder.writeBytesWithTag(this.content, this.expectedTag);
    }
}
