/*
 * A PGP subpacket holding a public-key algorithm id, a hash algorithm id and a hash. encodeBody
 * writes the two ids as one unsigned byte each, followed by the hash bytes, and parseBody reads
 * them back in that same order. Every getter calls decodeIfNeeded first, so the fields are parsed
 * on first access rather than at construction.
 */
package SelveVik;

class SignatureTargetSubpacket extends PgpPacket {
    private int publicKeyAlgorithm;
    private int hashAlgorithm;
    private PacketBuffer hashBuffer = new PacketBuffer();

    public SignatureTargetSubpacket() {
        initSubpacket(31, false);

        this.publicKeyAlgorithm = 0;
        this.hashAlgorithm = 0;
    }

    public int getPublicKeyAlgorithm() {
        decodeIfNeeded();
        return this.publicKeyAlgorithm;
    }

    public int getHashAlgorithm() {
        decodeIfNeeded();
        return this.hashAlgorithm;
    }

    public byte[] getHash() {
        decodeIfNeeded();
        return this.hashBuffer.getBytes();
    }

    public int getHashLength() {
        decodeIfNeeded();
        return this.hashBuffer.getLength();
    }

    protected void encodeBody(PacketBuffer bufWrapper)
            throws ProtocolException {
        writeUnsigned(bufWrapper, this.publicKeyAlgorithm, 1);

        writeUnsigned(bufWrapper, this.hashAlgorithm, 1);

        bufWrapper.write(this.hashBuffer.getBytes(),
                this.hashBuffer.getLength());
    }

    protected void parseBody() throws ProtocolException {
        this.publicKeyAlgorithm = readUnsigned(1);

        this.hashAlgorithm = readUnsigned(1);

        // Clearing first keeps bytes from an earlier parse out of the hash.
        this.hashBuffer.clear();
        readBytesInto(this.hashBuffer, -1);
    }

    public String toString() {
        // Called for its effect of filling this.text with the base description, which the lines
        // below extend and return.
        super.toString();
        this.text.append("\r\n\t\t\tPublic-key Algorithm: ");

        this.text.append(PgpUtils.getPublicKeyAlgorithmName(getPublicKeyAlgorithm()));

        this.text.append("\r\n\t\t\tHash Algorithm: ");

        this.text.append(PgpUtils.getHashAlgorithmName(getHashAlgorithm()));

        this.text.append("\r\n\t\t\tHash: ");

        // Appends the hash as hex, using its recorded length.
        PgpUtils.appendFingerprintHex(getHash(),
                getHashLength(), this.text);
        return this.text.getText();
    }
}
