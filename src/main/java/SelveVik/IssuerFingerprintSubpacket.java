package SelveVik;

/**
 * Signature subpacket 33, the issuer fingerprint: a key version byte followed by the fingerprint.
 */
class IssuerFingerprintSubpacket extends AttributeValue {

    private int version = 4;

    private PacketBuffer fingerprint = new PacketBuffer();

    public IssuerFingerprintSubpacket() {
        setTypedValueFlag(33, 4, false);
        indent = 3;
    }

    public int getVersion() {
        ensureParsed();
        return version;
    }

    public void setVersion(int version) {
        ensureParsed();
        this.version = version;
        markModified();
    }

    public byte[] getFingerprint() {
        ensureParsed();
        return fingerprint.getBytes();
    }

    public int getFingerprintLength() {
        ensureParsed();
        return fingerprint.getLength();
    }

    public void setFingerprint(byte[] value, int length) {
        ensureParsed();
        fingerprint.setBytes(value, length);
        markModified();
    }

    @Override
    protected void encodeBody(PacketBuffer body) {
        body.appendByte((byte) version);
        body.appendBytes(fingerprint.getBytes(), fingerprint.getLength());
    }

    @Override
    protected void parseBody() {
        version = readNumber(1);
        fingerprint.clear();
        readInto(fingerprint, -1);
    }

    @Override
    public String toString() {
        super.toString();
        text.append("\r\n\t\t\tVersion: ");
        text.appendNumber(version);
        text.append("\r\n\t\t\tIssuer Fingerprint: ");
        PgpUtils.formatBytes(getFingerprint(), getFingerprintLength(), text);
        return text.getText();
    }
}
