/*
 * Reads and writes a BER SEQUENCE. writeTo encodes the items into a nested buffer and wraps that
 * buffer under the SEQUENCE tag. decodeContent reads the items back in the same order, each one
 * only when the next byte matches its tag, so an optional item that is absent leaves its field
 * null.
 */
package SelveVik;

/*
 * A SEQUENCE holding an INTEGER item followed by two optional
 * context-specific items tagged 128 and 129.
 */
class LabeledRecord
    extends AsnDecoder {

    IntegerValue primaryItem=new IntegerValue();

    IntegerValue item128;
    IntegerValue item129;

    public LabeledRecord() {
        // 0x30 is the BER tag byte for a constructed SEQUENCE.
        expectedTag=0x30;
    }

    @Override
    public void writeTo(BerBuffer berBuffer)
        throws ProviderException {
        BerBuffer ber=new BerBuffer();
        primaryItem.writeTo(ber);
        if (item128!=null) {
            // The tag is set right before each write, so an item assigned from elsewhere is still
            // encoded with its context tag.
            item128.setExpectedTag(128);
            item128.writeTo(ber);
        }
        if (item129!=null) {
            item129.setExpectedTag(129);
            item129.writeTo(ber);
        }
        ber.setTagNo(expectedTag);
        berBuffer.writeResult(ber.buildResult());
    }

    @Override
    protected int decodeContent(byte[] bytes, int offset) {
        if (hasMore(bytes, offset)
                && unsignedByte(bytes, offset)==2) {
            offset=primaryItem.decode(bytes, offset);
        }
        if (hasMore(bytes, offset)
                && unsignedByte(bytes, offset)==128) {
            item128=new IntegerValue();
            item128.setExpectedTag(128);
            offset=item128.decode(bytes, offset);
        }
        if (hasMore(bytes, offset)
                && unsignedByte(bytes, offset)==129) {
            item129=new IntegerValue();
            item129.setExpectedTag(129);
            offset=item129.decode(bytes, offset);
        }
        return skipEndOfContents(bytes, offset);
    }

}
