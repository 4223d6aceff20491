/*
 * Encodes and decodes an ASN.1 algorithm identifier under tag 48 (SEQUENCE): an object identifier
 * followed by optional parameters. When encoding, the parameters are written only while
 * paramsDecoder.isPrimitive() holds, and checkFirstBytes clears that when no parameters follow.
 * decodeContent can be called again on longer input. Once the OID is complete, checkFirstBytes
 * runs a single time, and on that same pass a parameter decoder is chosen from the OID before the
 * parameters are decoded.
 */
package SelveVik;

class PkixAlgorithmIdentifier extends Asn1Object {
    ObjectIdentifier algorithm = new ObjectIdentifier();
    /**
     * Starts as a generic object that skips its tag check. decodeContent may replace it with a
     * decoder suited to the OID.
     */
    public AsnDecoder paramsDecoder = new Asn1Object();

    /**
     * Ensures that the parameter check and the choice of decoder happen only on the first pass
     * after the OID completes.
     */
    private boolean checked = false;

    public PkixAlgorithmIdentifier() {
        this.expectedTag = 48;
        this.paramsDecoder.setCheckTag(false);
        this.paramsDecoder.setPrimitive(true);
    }

    @Override
    public void writeTo(BerBuffer buf) throws ProviderException {
        BerBuffer data = new BerBuffer();

        algorithm.writeTo(data);
        if (paramsDecoder.isPrimitive()) {
            paramsDecoder.writeTo(data);
        }
        data.setTagNo(this.expectedTag);

        buf.writeResult(data.buildResult());
    }

    @Override
    protected int decodeContent(byte[] buf, int off) {
        off = algorithm.decode(buf, off);

        if (algorithm.done) { // we can't decide else if really finished
            // For indefinite length, at least two bytes must remain at off, so that
            // checkFirstBytes can look for the two-byte end-of-contents marker. Otherwise it waits
            // for more input.
            if (!this.indefinite || (off + 1) < buf.length) {
                boolean fresh = !checked;
                if (!checked) {
                    // algorithm header should be finished
                    checkFirstBytes(algorithm.headerLength + algorithm.length, buf, off);
                }

                if (paramsDecoder.isPrimitive()) {
                    if (!fresh) {
                        // a later call continues with the decoder already chosen
                    } else if (algorithm.oid.equals("1.2.840.113549.1.1.10")) { // PSS
                        paramsDecoder = new KeyDescriptor();
                    } else if (algorithm.oid.equals("1.2.840.10045.2.1")) { // ECDSA
                        // A parameter whose first byte is tag 6 (OBJECT IDENTIFIER) is read as an
                        // OID. Any other parameter is read as a tag-48 SEQUENCE.
                        if (unsignedByte(buf, off) == 6)
                            paramsDecoder = new ObjectIdentifier();
                        else {
                            paramsDecoder = new Asn1Object();
                            paramsDecoder.setExpectedTag(48);
                        }
                    } else if (algorithm.oid.equals("1.2.840.113549.1.1.7")) { // OAEP
                        paramsDecoder = new ContextSpecificSequence();
                    } else if (algorithm.oid.equals("1.2.840.113549.1.1.9")) { // pSpecified
                        paramsDecoder = new ByteArrayWriter();
                    } else if (algorithm.oid.equals("1.2.840.113549.3.2")) { // RC2
                        paramsDecoder = new Rc2CbcParameters();
                    } else if (algorithm.oid.equals("2.16.840.1.101.3.4.1.6")
                            || algorithm.oid.equals("2.16.840.1.101.3.4.1.26")
                            || algorithm.oid.equals("2.16.840.1.101.3.4.1.46")) { // AES-GCM
                        paramsDecoder = new PropertyCodec();
                    }

                    // paramsDecoder could be set above in some cases
                    // or decoded outside
                    off = paramsDecoder.decode(buf, off);
                    // When the parameters are incomplete, it returns early. A later call keeps the
                    // chosen decoder and goes on decoding.
                    if (!paramsDecoder.done) {
                        return off;
                    }
                    paramsDecoder.expectTagFound();
                }

                return skipEndOfContents(buf, off);
            }
        }

        return off;
    }

    /**
     * off is the OID's total encoded size. In definite form, the parameters are absent once off
     * reaches the sequence length. In indefinite form, they are absent when the next two bytes are
     * both zero.
     */
    protected void checkFirstBytes(final int off, byte[] buf, int boff) {
        if (indefinite) {
            if (unsignedByte(buf, boff) == 0 && unsignedByte(buf, boff + 1) == 0) { // [EOC]
                this.paramsDecoder.setPrimitive(false);
            }
        } else if (off >= length) {
            this.paramsDecoder.setPrimitive(false);
        }

        checked = true;
    }
}
