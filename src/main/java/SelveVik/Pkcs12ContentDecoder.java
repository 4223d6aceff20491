package SelveVik;

class Pkcs12ContentDecoder extends AsnDecoder {
    VendorBase oid = new VendorBase();
    /**
     * Context-specific constructed tag: 128 | 32 = 0xA0.
     */
    PrefixedField encryptedContent = new PrefixedField(128 | 32);
    Pkcs12AttributeSet flagReader = new Pkcs12AttributeSet();

    private boolean flagRead = false;

    public Pkcs12ContentDecoder() {
        expectedTag = 0x30;
    }

    /**
     * Writes the OID, the content and, only when present, the attribute SET tag 0x31, all inside
     * one SEQUENCE.
     */
    @Override
    public void writeTo(BerBuffer target) throws ProviderException {
        BerBuffer localEncoder = new BerBuffer();
        oid.writeTo(localEncoder);
        encryptedContent.writeTo(localEncoder);
        if (flagReader.isPresent()) {
            flagReader.setTag(0x31);
            flagReader.writeTo(localEncoder);
        }

        localEncoder.setTagNo(expectedTag);
        target.writeResult(localEncoder.buildResult());
    }

    @Override
    protected int decodeContent(byte[] seq, int index) {
        int l = oid.decode(seq, index);
        if (!oid.done) {
            return l;
        }
        Object codec = null;
        // Each known content type is parsed with its own codec; other types leave the content
        // unparsed.
        if (oid.oid.equals("1.2.840.113549.1.12.10.1.2")) {
            l = encryptedContent.parseWith(seq, l, new FileEntryBase());
            if (!encryptedContent.done) {
                return l;
            }
        } else if (oid.oid.equals("1.2.840.113549.1.12.10.1.3")) {
            l = encryptedContent.parseWith(seq, l, new CertBag());
            if (!encryptedContent.done) {
                return l;
            }
        } else if (oid.oid.equals("1.2.840.113549.1.12.10.1.1")) {
            l = encryptedContent.parseWith(seq, l, new DefaultCodec());
            if (!encryptedContent.done) {
                return l;
            }
        } else {
            new ProviderException(0xe0,
                    "Unrecognized Content-Type object identifier " + oid.oid);
        }

        // Trailing attributes are optional, so they are read only if bytes remain.
        if (l < seq.length) {

            // Peeks the next tag once; a SET tag 0x31 means attributes follow.
            if (!flagRead) {
                readFlag(seq, l);
            }

            if (flagReader.isPresent()) {
                l = flagReader.decode(seq, l);
            }
        }
        return skipEndOfContents(seq, l);
    }


    private void readFlag(byte[] seq, int index) {
        int tag = unsignedByte(seq, index);
        if (tag == 0x31) {
            flagReader.setPresent(true);
        } else {
            flagReader.setPresent(false);
        }
        flagRead = true;
    }
}
