package SelveVik;

class FeaturesSubpacket extends ScpOptionBase {
    public FeaturesSubpacket() {
        setTypedValueFlag(30, 4, false);
        indent = 3;
    }

    @Override
    public String toString() {
        // Called so that the superclass writes its part into text first. Its return value is not
        // used.
        super.toString();
        byte[] data = getBytes();
        // Returns just the base text when there is no data to show.
        if (data == null || data.length <= 0) return text.getText();
        text.append("\r\n\t\t\tFeatures:");
        // Only the low four bits of the first byte are shown, and other bytes are ignored.
        if ((data[0] & 0x01) != 0) text.append(" [v1 SEIPD]");
        if ((data[0] & 0x02) != 0) text.append(" [Reserved (AEAD Encrypted Data Packet (packet 20) and v5 SKESK)]");
        if ((data[0] & 0x04) != 0) text.append(" [Reserved (v5 Public Key and 32 octets fingerprint)]");
        if ((data[0] & 0x08) != 0) text.append(" [v2 SEIPD]");
        return text.getText();
    }
}
