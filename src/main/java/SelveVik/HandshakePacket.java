/*
 * Handshake-type routing packet whose data length is always 1. parseTail writes the fields and
 * payload with the client application keys, while parseHeader reads the fields, derives handshake
 * secrets and then reads the payload with the server application keys. Both store the byte count
 * they covered in encodedLength.
 */
package SelveVik;

class HandshakePacket extends RoutingPacket {

    public HandshakePacket(long version) {
        flags = (version == 1798521807L ? 240 : 224);   //0xF0, 0xE0
        setVersion(version);
    }

    @Override
    public int getDataLength() {
        return 1;
    }

    @Override
    public void parseTail(VarIntBuffer prbuf, TlsEngineSession priv1) {
        int off = prbuf.position();
        writeFields(prbuf);
        writePayload(prbuf, off, priv1.getClientAppKeys());
        encodedLength = prbuf.position() - off;
    }

    @Override
    public void parseHeader(VarIntBuffer br2, TlsEngineSession priv1) {
        int off = br2.position();
        readFields(br2);

        // The secrets must exist before parsePayload runs; any failure becomes a ProviderException
        // carrying the cause's description.
        try {
            priv1.deriveHandshakeSecrets();
        } catch (Exception ex) {
            throw new ProviderException("Failed to compute handshake keys: " + ProviderException.describe(ex));
        }

        parsePayload(br2, off, priv1.getServerAppKeys());
        encodedLength = br2.position() - off;
    }

    @Override
    public String toString() {
        StringBuilder bb = new StringBuilder();
        bb.append("[HANDSHAKE  ] ");
        appendDescription(bb);
        bb.append(", PkNum(" + packetNumber + ")");
        appendFrames(bb);
        return bb.toString();
    }

}
