/*
 * Attribute subpacket whose text form follows the base text with each stored byte's compression
 * algorithm name, each preceded by a comma.
 */
package SelveVik;

class PreferredCompressionAlgorithmsSubpacket extends AttributeValue {

    public PreferredCompressionAlgorithmsSubpacket() {
        setTypedValueFlag(0x16, 4, false);
        indent = 3;
    }

    @Override
    public String toString() {
        super.toString();
        byte[] data = getBytes();

        for (int i = 0; i < getBytesLength(); i++) {
            text.append(", ");
            text.append(PgpUtils.getCompressionAlgorithmName(data[i]));
        }
        return text.getText();
    }

}
