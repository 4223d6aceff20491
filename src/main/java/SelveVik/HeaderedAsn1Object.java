/*
 * Encodes and decodes a structure tagged 48 that holds an integer header followed by a sequence
 * body. writeTo builds both parts into a separate buffer, tags it, and appends the result to the
 * target. decodeContent reads the header, then the body, then skips end-of-contents bytes.
 */
package SelveVik;

class HeaderedAsn1Object extends Asn1Object {
    IntegerValue header = new IntegerValue();
    AsnSequenceType body = new AsnSequenceType();

    public HeaderedAsn1Object() {
        this.expectedTag = 48;
    }

    @Override
    public void writeTo(BerBuffer target) throws ProviderException {
        // Encoding into a fresh buffer lets the tag and length wrap the header and body together
        // before they reach target.
        BerBuffer content = new BerBuffer();
        this.header.writeTo(content);
        this.body.writeTo(content);
        content.setTagNo(this.expectedTag);
        target.append(content.buildResult());
    }

    @Override
    protected int decodeContent(byte[] data, int offset) {
        offset = this.header.decode(data, offset);
        // An incomplete header returns the offset reached so far, and the body is not touched.
        if (!this.header.done) {
            return offset;
        } else {
            offset = this.body.decode(data, offset);
            // End-of-contents bytes are skipped only after the body reports done.
            return !this.body.done ? offset : this.skipEndOfContents(data, offset);
        }
    }
}
