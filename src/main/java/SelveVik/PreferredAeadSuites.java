package SelveVik;

/** Preferred AEAD TLS extension. */
class PreferredAeadSuites extends AttributeValue {
    public PreferredAeadSuites() {
        // Set up as extension 39, and the constructor fixes the indent at 3.
        setTypedValueFlag(39, 4, false);
        indent = 3;
    }

    @Override
    public String toString() {
        super.toString();

        /* extension data */
        byte[] data = getBytes();

        /* try to decode data */
        int dataLen = data.length;
        // Suites are two bytes each, so an odd length is shown as hex instead of being decoded.
        if ((dataLen % 2) != 0) {
            text.append("\r\n\t\t\tInvalid data: ");
            Preferences2.appendHex(data, dataLen, text);
        } else {
            text.append("\r\n\t\t\tPreferred AEAD cipher suites: ");
            /* decode each cipher suite */
            text.append(Preferences2.describePreferences(39, data));
        }

        return text.getText();
    }
}
