/*
 * Writes a group of child elements as one tagged element. Each child is written into a scratch
 * BerBuffer, that buffer is given expectedTag, and the finished element is appended to output;
 * createChild makes CertificateHolder children.
 */
package SelveVik;

class CertificateSetEncoder extends ElementGroup {
    public CertificateSetEncoder() {
        this.expectedTag = 49;
    }

    @Override
    public void writeTo(BerBuffer output) throws ProviderException {
        BerBuffer inner = new BerBuffer();
        for (int i = 0; i < this.children.size(); i++) {
            if (this.children.get(i) instanceof AsnDecoder) {
                ((CertificateHolder) this.children.get(i)).writeTo(inner);
                continue;
            }
            // Any other child type aborts the write before anything reaches output.
            throw new ProviderException(222, "Type validation error in ExtendedCertificatesAndCertificates.");
        }
        inner.setTagNo(this.expectedTag);
        output.writeChild(inner.buildResult());
    }

    @Override
    protected AsnDecoder createChild() {
        return new CertificateHolder();
    }
}
