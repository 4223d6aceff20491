/*
 * Carries three byte arrays of an authentication message through a DER sequence: readFrom fills
 * them in order from an AsnParser, and writeTo writes them back in that same order, passing 2 with
 * each one.
 */
package SelveVik;

class AuthPacketData {
    public byte[] nonce = null;
    public byte[] challenge = null;
    public byte[] response = null;

    public void readFrom(AsnParser reader2) {
        reader2.beginSequence();
        this.nonce = reader2.readContentBytes();
        this.challenge = reader2.readContentBytes();
        this.response = reader2.readContentBytes();
        // An optional trailing element is read and discarded.
        if (reader2.hasMoreChildren()) {
            reader2.readContentBytes();
        }
        reader2.endSequence();
    }

    public void writeTo(DerWriter writer) {
        writer.beginSequence();
        writer.writeBytes(2, this.nonce);
        writer.writeBytes(2, this.challenge);
        writer.writeBytes(2, this.response);
        writer.endSequence();
    }
}
