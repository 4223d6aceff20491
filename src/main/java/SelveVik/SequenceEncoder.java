/*
 * Encodes and decodes a tagged structure made of a header part followed by an integer body.
 * writeTo nests both parts in a sub-buffer tagged with expectedTag and then writes it out.
 * decodeContent reads the parts in the same order and then skips the end-of-contents marker.
 */
package SelveVik;

class SequenceEncoder extends AsnDecoder {
    ByteArrayWriter headerEncoder = new ByteArrayWriter();
    IntegerValue bodyEncoder = new IntegerValue();

    public SequenceEncoder() {
        this.expectedTag = 48;
    }

    public void writeTo(BerBuffer buffer) throws ProtocolException {
        BerBuffer subBuf = new BerBuffer();

        this.headerEncoder.writeTo(subBuf);
        this.bodyEncoder.writeTo(subBuf);
        subBuf.setTagNo(this.expectedTag);

        ByteChunk result = subBuf.buildResult();

        buffer.writeResult(result);
    }

    protected int decodeContent(byte[] aBuf, int curPos) {
        // When a part is not yet complete, the position reached so far is returned and the rest is
        // left undecoded.
        int newPos = this.headerEncoder.decode(aBuf, curPos);
        if (!this.headerEncoder.done) {
            return newPos;
        }
        newPos = this.bodyEncoder.decode(aBuf, newPos);
        if (!this.bodyEncoder.done) {
            return newPos;
        }
        return skipEndOfContents(aBuf, newPos);
    }
}
