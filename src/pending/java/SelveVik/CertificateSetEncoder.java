package SelveVik;

/**
 * Encodes a SET OF certificates; tag 49 is 0x31, the DER SET tag.
 */
class CertificateSetEncoder extends ElementGroup {
    public CertificateSetEncoder() {
        this.tagNo = 49;
    }

    @Override
    public void encode(BerBuffer output) throws ProviderException {
        BerBuffer inner = new BerBuffer();
        for (int i = 0; i < this.elements.size(); i++) {
            // The check tests for AsnDecoder, but the cast is to CertificateHolder, so any other
            // AsnDecoder subtype fails with ClassCastException.
            if (this.elements.get(i) instanceof AsnDecoder) {
                ((CertificateHolder) this.elements.get(i)).encode(inner);
                continue;
            }
            throw new ProviderException(222, "Type validation error in ExtendedCertificatesAndCertificates.");
        }
        // Children are written into an inner buffer first so the set can be wrapped with its tag
        // and total length.
        inner.setTagNo(this.tagNo);
        output.writeChild(inner.buildResult());
    }

    @Override
    protected AsnDecoder createChild() {
        return new CertificateHolder();
    }
}
