/*
 * Reads and writes one bag entry: a SEQUENCE (tag 0x30) holding an OID, a context-tagged value,
 * and an optional SET of attributes. decodeContent reads the OID first, picks the codec for the
 * value from the OID, then checks the next byte once to see whether attributes follow. Whenever a
 * part reports it is not done, decoding returns early with the position reached. writeTo rebuilds
 * the same layout from the three parts.
 */
package SelveVik;

class Pkcs12ContentDecoder extends AsnDecoder {
    VendorBase bagId = new VendorBase();
    /**
     * 128 | 32 is 0xA0: the context-specific and constructed bits with tag number 0.
     */
    PrefixedField bagValue = new PrefixedField(128 | 32);
    Pkcs12AttributeSet bagAttributes = new Pkcs12AttributeSet();

    /**
     * Makes the attribute-presence check run only once per instance, so later decode calls keep
     * the first answer.
     */
    private boolean flagRead = false;

    public Pkcs12ContentDecoder() {
        expectedTag = 0x30;
    }

    @Override
    public void writeTo(BerBuffer target) throws ProviderException {
        // The parts are written into a local buffer first so the outer SEQUENCE header can be
        // built around their complete length.
        BerBuffer localEncoder = new BerBuffer();
        bagId.writeTo(localEncoder);
        bagValue.writeTo(localEncoder);
        // Attributes are written only when marked present, and their tag is forced to 0x31 (SET)
        // whatever it was before.
        if (bagAttributes.isPresent()) {
            bagAttributes.setTag(0x31);
            bagAttributes.writeTo(localEncoder);
        }

        localEncoder.setTagNo(expectedTag);
        target.writeResult(localEncoder.buildResult());
    }

    @Override
    protected int decodeContent(byte[] seq, int index) {
        int l = bagId.decode(seq, index);
        if (!bagId.done) {
            return l;
        }
        Object codec = null;
        // Each known content type is parsed with its own codec; other types keep the raw content.
        if (bagId.oid.equals("1.2.840.113549.1.12.10.1.2")) {
            l = bagValue.parseWith(seq, l, new FileEntryBase());
            if (!bagValue.done) {
                return l;
            }
        } else if (bagId.oid.equals("1.2.840.113549.1.12.10.1.3")) {
            l = bagValue.parseWith(seq, l, new CertBag());
            if (!bagValue.done) {
                return l;
            }
        } else if (bagId.oid.equals("1.2.840.113549.1.12.10.1.1")) {
            l = bagValue.parseWith(seq, l, new DefaultCodec());
            if (!bagValue.done) {
                return l;
            }
        } else {
            // Other bag types (CRL, secret, nested contents) are read as raw content, so parsing
            // stays in step; the stores take no key or certificate from them.
            AsnDecoder rawValue = new AsnDecoder();
            rawValue.setCheckTag(false);
            l = bagValue.parseWith(seq, l, rawValue);
            if (!bagValue.done) {
                return l;
            }
            bagValue.delegate.expectTagFound();
        }

        // Attributes are looked for only when bytes remain after the value; at the end of the
        // input they stay as they were.
        if (l < seq.length) {

            if (!flagRead) {
                readFlag(seq, l);
            }

            if (bagAttributes.isPresent()) {
                l = bagAttributes.decode(seq, l);
            }
        }
        return skipEndOfContents(seq, l);
    }


    private void readFlag(byte[] seq, int index) {
        // Presence is decided by the next byte alone: 0x31 means attributes follow, any other
        // byte, such as 0x30, marks them absent.
        int tag = unsignedByte(seq, index);
        if (tag == 0x31) {
            bagAttributes.setPresent(true);
        } else {
            bagAttributes.setPresent(false);
        }
        flagRead = true;
    }
}
