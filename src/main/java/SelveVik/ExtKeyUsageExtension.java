/*
 * Represents extended key usage as a group of object identifiers encoded as one tag-48 (SEQUENCE)
 * element.
 */
package SelveVik;

class ExtKeyUsageExtension extends ElementGroup {
    public ExtKeyUsageExtension() {
        this.expectedTag = 48;
    }

    @Override
    public void writeTo(BerBuffer output) throws ProviderException {
        // Children go into a separate buffer that is then tagged and added to output as one child,
        // so a type failure leaves output untouched.
        BerBuffer tempBuffer = new BerBuffer();
        for (int i = 0; i < this.children.size(); i++) {
            if (!(this.children.get(i) instanceof ObjectIdentifier)) {
                throw new ProviderException(222, "Type validation error in ExtKeyUsage.");
            }
            ((ObjectIdentifier) this.children.get(i)).writeTo(tempBuffer);
        }
        tempBuffer.setTagNo(this.expectedTag);
        output.writeChild(tempBuffer.buildResult());
    }

    @Override
    protected Asn1Object createChild() {
        return new ObjectIdentifier();
    }
}
