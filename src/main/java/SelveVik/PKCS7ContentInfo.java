/*
 * Reads and writes a sequence (tag 0x30) holding a content-type object identifier followed by a
 * field tagged 0xa0. When decoding, the identifier decides how the tagged field's contents are
 * parsed, and an identifier outside the two handled ones raises an error. Decoding stops early,
 * returning the offset reached, when either part is not yet complete. Encoding writes both parts
 * into a fresh buffer, tags it and hands the result to the caller's buffer.
 */
package SelveVik;

class PKCS7ContentInfo extends AsnDecoder {
    ObjectIdentifier contentInfo = new ObjectIdentifier();
    PrefixedField signerInfos = new PrefixedField(0xa0);

    public PKCS7ContentInfo() {
        expectedTag = 0x30;
    }

    @Override
    public void writeTo(BerBuffer buffer) throws ProviderException {
        BerBuffer encoder = new BerBuffer();

        contentInfo.writeTo(encoder);
        signerInfos.writeTo(encoder);

        encoder.setTagNo(expectedTag);

        buffer.writeResult(encoder.buildResult());
    }

    @Override
    protected int decodeContent(byte[] buffer, int startOffset) {
        int offset = contentInfo.decode(buffer,
                startOffset);

        // An unfinished identifier or inner field returns the offset reached without going
        // further.
        if (!contentInfo.done) {
            return offset;
        }

        if (contentInfo.oid.equals("1.3.6.1.4.1.311.20.2.3")) {
            offset = this.signerInfos.parseWith(buffer, offset,
                    new FixedWidthWriter());

            if (!this.signerInfos.done)
                return offset;
        } else if (contentInfo.oid.equals("1.3.6.1.4.1.311.25.1")) {
            offset = this.signerInfos.parseWith(buffer, offset,
                    new ByteArrayWriter());

            if (!this.signerInfos.done)
                return offset;
        } else {
            // An unknown OID is rejected with error 224.
            throw new ProviderException(224, "Unrecognized Content-Type object identifier " + contentInfo.oid);
        }

        // Any end-of-contents bytes are skipped only after both parts have finished.
        return skipEndOfContents(buffer, offset);
    }
}
