/*
 * Subpacket of kind 5 holding two values, level and amount, each written and read as one unsigned
 * byte. Its getters decode the body lazily before returning, and encodeBody and parseBody use the
 * same order.
 */
package SelveVik;

class TrustSignatureSubpacket extends BasePacket {
    private int level;
    private int amount;

    public TrustSignatureSubpacket() {
        this.initSubpacket( 5, false );
        this.level = 0;
        this.amount = 0;
    }

    public int getLevel() {
        // Decoding first ensures the fields hold the parsed values, not the constructor's zeros.
        this.decodeIfNeeded();
        return this.level;
    }

    public int getAmount() {
        this.decodeIfNeeded();
        return this.amount;
    }

    @Override
    protected void encodeBody( PacketBuffer out ) throws ProtocolException {
        // Level is written before amount, the order parseBody reads them back in.
        this.writeUnsigned( out, this.level, 1 );
        this.writeUnsigned( out, this.amount, 1 );
    }

    @Override
    protected void parseBody() throws ProtocolException {
        this.level = this.readUnsigned( 1 );
        this.amount = this.readUnsigned( 1 );
    }

    @Override
    public String toString() {
        // Called for its effect on the shared text builder; its return value is discarded.
        super.toString();
        this.text.append( "\r\n\t\t\tLevel: " );
        this.text.append( this.getLevel() );
        this.text.append( "\r\n\t\t\tAmount: " );
        this.text.append( this.getAmount() );
        return this.text.toText();
    }
}
