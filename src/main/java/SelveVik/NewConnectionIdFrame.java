/*
 * Models a QUIC NEW_CONNECTION_ID frame, type 0x18. readFrom parses only the body, after the type
 * byte, while writeTo writes the type first; the body is two variable-length integers, a one-byte
 * length, the connection ID and a 16-byte stateless reset token.
 */
package SelveVik;

class NewConnectionIdFrame extends QuicFrame {
	public long sequenceNumber;
	public long retirePriorTo;
	public byte[] connectionId;
	public byte[] statelessResetToken;

	public NewConnectionIdFrame() {
		typeCode= 0x18;
	}

	@Override
	public void readFrom(VarIntBuffer b) {
		sequenceNumber= b.readVarInt();
		retirePriorTo= b.readVarInt();
		// Masks the length to 0..255, since a byte is signed in Java.
		int len= b.readByte() & 0xFF;
		connectionId= b.readBytes(len);
		statelessResetToken= b.readBytes(16);
	}

	@Override
	public void writeTo(VarIntBuffer b) {
		b.writeByte(0x18);
		b.writeVarInt(sequenceNumber);
		b.writeVarInt(retirePriorTo);
		b.writeByte(connectionId.length);
		b.writeBytes(connectionId);
		b.writeBytes(statelessResetToken);
	}

	@Override
	public String toString() {
		return "NEW_CONN_ID: (SeqNum: "+sequenceNumber+", RetirePriorTo: "+retirePriorTo+", ConnId: "+StringUtil.toHex(connectionId)+")";
	}
}
