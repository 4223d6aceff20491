/*
 * Encodes and decodes a BER SEQUENCE (tag 0x30) made of a header, a body, a check value, an
 * optional element tagged 0xA0, and any trailing raw bytes. Decoding goes field by field and
 * returns early with the offset reached whenever a field reports it is not done. writeTo emits the
 * fields in the same order and wraps them in the outer tag.
 */
package SelveVik;

class ExtendedCodec extends AsnDecoder {

    CiAdapter header = new CiAdapter();
    PkixAlgorithmIdentifier body = new PkixAlgorithmIdentifier();
    ByteArrayWriter check = new ByteArrayWriter();
    BerSetOfAttributes extra = new BerSetOfAttributes();
    byte[] trailer = null;

    private boolean headerDone = false;

    public ExtendedCodec() {
        expectedTag = 0x30;
        extra.setPrimitive(false);
        // isPrimitive on extra serves as its presence flag here; it starts false, and readHeader
        // sets it.
        extra.expectedTag = 0xA0;
    }

    @Override
    public void writeTo(BerBuffer state) throws ProviderException {
        Asn1Parser tmp = new Asn1Parser();
        header.writeTo(tmp);
        body.writeTo(tmp);
        check.writeTo(tmp);
        if (extra.isPrimitive()) {
            extra.setExpectedTag(0xA0);
            extra.writeTo(tmp);
        }
        if (trailer != null) {
            tmp.writeBytes(trailer);
        }
        tmp.setTagNo(expectedTag);
        state.writeResult(tmp.buildResult());
    }

    @Override
    protected int decodeContent(byte[] buffer, int offset) {
        // length is the outer content length, so limit is the offset just past the content.
        final int limit = offset + length;
        offset = header.decode(buffer, offset);
        if (!header.done) {
            return offset;
        }
        offset = body.decode(buffer, offset);
        if (!body.done) {
            return offset;
        }
        offset = check.decode(buffer, offset);
        if (!check.done) {
            return offset;
        }
        // Content that ends right after the check value has no optional element and no trailer.
        if (offset == limit) {
            return skipEndOfContents(buffer, offset);
        }
        if (!headerDone) {
            // The next byte is only peeked, not consumed; headerDone makes the peek happen once.
            if (offset >= buffer.length) { return offset; }
            readHeader(buffer, offset);
        }
        if (extra.isPrimitive()) {
            offset = extra.decode(buffer, offset);
        }
        // keep any unparsed bytes up to the end of the content
        if (offset < limit && limit <= buffer.length) {
            // Leftover bytes are kept verbatim so that writeTo can append them unchanged.
            trailer = StringUtil.copyRange(buffer, offset, limit - offset);
            offset = limit;
        }
        return skipEndOfContents(buffer, offset);
    }

    private void readHeader(byte[] buffer, int offset) {
        int head = unsignedByte(buffer, offset);
        if (head == 160) {
            extra.setPrimitive(true);
        }
        headerDone = true;
    }

}
