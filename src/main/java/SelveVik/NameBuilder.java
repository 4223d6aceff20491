/*
 * Encodes an RDNSequence: each RelativeDistinguishedName child is written into a scratch buffer,
 * which is then tagged 48, a constructed SEQUENCE, and written to the target. Decoding creates
 * RelativeDistinguishedName children.
 */
package SelveVik;

class NameBuilder extends ExtensionBase {

    public NameBuilder() {
        this.expectedTag = 48;
    }

    @Override
    public void writeTo(BerBuffer target) throws ProviderException {
        BerBuffer buffer = new BerBuffer();

        // Every child must be an RelativeDistinguishedName; any other type aborts the whole encoding.
        for (int i = 0; i < this.children.size(); ++i) {
            if (!(this.children.get(i) instanceof RelativeDistinguishedName)) {
                throw new ProviderException(222, "Type validation error in RDNSequence.");
            }

            ((RelativeDistinguishedName)this.children.get(i)).writeTo(buffer);
        }

        buffer.setTagNo(this.expectedTag);
        target.writeResult(buffer.buildResult());
    }

    @Override
    protected AsnDecoder createChild() {
        return new RelativeDistinguishedName();
    }
}
