/*
 * Encodes and decodes a sequence element with tag 48, made of a header, a body and a trailer. For
 * encoding, the three codecs write in that order into a new Asn1Parser, which is then tagged and
 * appended to the output. Decoding runs them in the same order and stops at the first one that is
 * not done, returning the offset it reached. Only when all three finish does it skip the
 * end-of-contents.
 */
package SelveVik;

class SequencePacketCodec extends Asn1Object {

    /**
     * Segment 1: the header.
     */
    IntegerValue headerCodec = new IntegerValue();

    /**
     * Segment 2: the body.
     */
    ExtendedMessage bodyCodec = new ExtendedMessage();

    /**
     * Segment 3: the trailer.
     */
    ContentInfoParser trailerCodec = new ContentInfoParser();

    public SequencePacketCodec() {
        expectedTag = 48;
    }

    /**
     * Constructor for <code>SequencePacketCodec</code>
     * 
     * @param contents
     *            the <code>ByteRangeWriter</code> contents of the trailer
     */
    public SequencePacketCodec(ByteRangeWriter contents) {
        expectedTag = 48;
        // Only the trailer is built from the supplied contents; the header and body keep their
        // default instances.
        trailerCodec = new ContentInfoParser(contents);
    }

    @Override
    public void writeTo(BerBuffer output) throws ProtocolException {
        Asn1Parser contents = new Asn1Parser();
    
        headerCodec.writeTo(contents);
        bodyCodec.writeTo(contents);
        trailerCodec.writeTo(contents);
    
        // The tag is applied to the collected contents after all three parts are written, so it
        // wraps them as one element.
        contents.setTagNo(expectedTag);
        output.append(contents.buildResult());
    }

    @Override
    protected int decodeContent(byte[] buffer, int offset) {
        int i = headerCodec.decode(buffer, offset);
        if (!headerCodec.done) {
            return i;
        }

        i = bodyCodec.decode(buffer, i);
        if (!bodyCodec.done) {
            return i;
        }

        i = trailerCodec.decode(buffer, i);
        if (!trailerCodec.done) {
            return i;
        }

        return skipEndOfContents(buffer, i);
    }
}
