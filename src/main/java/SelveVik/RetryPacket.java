/*
 * Retry packet whose nonce, token and signature arrays start empty. The constructor picks header
 * flags from the version. parseHeader reads the common fields and then takes the token, which is
 * everything except a trailing 16-byte tag. parseTail writes the fields, token and signature, then
 * records the encoded length.
 */
package SelveVik;

class RetryPacket extends RoutingPacket {
    private byte[] nonce = CryptoConfigBase.EMPTY_BYTES;
    private byte[] token = CryptoConfigBase.EMPTY_BYTES;
    private byte[] signature = CryptoConfigBase.EMPTY_BYTES;

    public RetryPacket(long version) {
        // Flags are 192 for the one version value compared here and 240 for any other.
        this.flags = version == 1798521807L ? 192 : 240;
        this.setVersion(version);
    }

    public byte[] getNonce() {
        return this.nonce;
    }

    public byte[] getToken() {
        return this.token;
    }

    public byte[] getSignature() {
        return this.signature;
    }

    @Override
    public void parseTail(VarIntBuffer buffer, TlsEngineSession session) {
        this.writeFields(buffer);
        buffer.writeRawBytes(this.token);
        buffer.writeRawBytes(this.signature);
        this.encodedLength = buffer.position();
    }

    @Override
    public void parseHeader(VarIntBuffer buffer, TlsEngineSession session) {
        int start = buffer.position();
        this.readFields(buffer);
        // the last 16 bytes are the integrity tag
        this.token = buffer.readBytes(buffer.remaining() - 16);
        // The slice is taken after the token is read, so it spans from start through the token,
        // covering every byte ahead of the tag.
        this.nonce = buffer.slice(start, buffer.position() - start);
        this.signature = buffer.readRemaining();
        this.encodedLength = buffer.position() - start;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[RETRY      ] ");
        this.appendDescription(builder);
        builder.append(", Token(" + StringUtil.toHex(this.token) + ")");
        return builder.toString();
    }
}
