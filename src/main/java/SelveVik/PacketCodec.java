/*
 * Encodes and decodes a BER SEQUENCE (tag 0x30) of a header, a body and an optional integer
 * checksum. Decoding returns early with the current offset whenever a field is not yet done.
 */
package SelveVik;

class PacketCodec extends AsnDecoder {

    CodecChain header = new CodecChain();
    ByteArrayWriter body = new ByteArrayWriter();
    IntegerValue checksum = new IntegerValue();

    private boolean headerDone = false;

    public PacketCodec() {
        expectedTag = 0x30;
    }

    @Override
    public void writeTo(BerBuffer state) throws ProviderException {
        Asn1Parser tmp = new Asn1Parser();
        header.writeTo(tmp);
        body.writeTo(tmp);
        if (checksum.isPresent()) {
            checksum.writeTo(tmp);
        }
        tmp.setTagNo(expectedTag);
        state.writeResult(tmp.buildResult());
    }

    @Override
    protected int decodeContent(byte[] buffer, int offset) {
        offset = header.decode(buffer, offset);
        if (!header.done) {
            return offset;
        }
        offset = body.decode(buffer, offset);
        if (!body.done) {
            return offset;
        }
        if (!headerDone) {
            // Peeks once at the byte after the body; headerDone stops repeat peeks. At the end of
            // the buffer, it returns without deciding.
            if (offset >= buffer.length) { return offset; }
            readHeader(buffer, offset);
        }
        if (checksum.isPresent()) {
            offset = checksum.decode(buffer, offset);
            if (!checksum.done) {
                return offset;
            }
        }
        return skipEndOfContents(buffer, offset);
    }

    private void readHeader(byte[] buffer, int offset) {
        int head = unsignedByte(buffer, offset);
        // Byte 2 is the BER INTEGER tag, so the checksum is decoded and written only when the next
        // element is an integer.
        checksum.setPresent(head == 2);
        headerDone = true;
    }

}
