/*
 * Holds a packet with a byte token. parseTail writes the header fields, the length-prefixed token
 * and the payload under the session's client handshake keys. parseHeader reads them back in the
 * same order under the server handshake keys. Both methods record the number of bytes handled from
 * the starting position in encodedLength.
 */
package SelveVik;

class InitialPacket extends RoutingPacket
{
	public void setToken(byte[] token)
	{
		this.token = token;
	}

	public InitialPacket(long version)
	{
		// The header length depends on the version.
		this.flags = (version == 1798521807L) ? 208 : 192;
		this.setVersion(version);
	}

	@Override
	public int getDataLength()
	{
		return(0);
	}

	@Override
	public void parseTail(VarIntBuffer buffer, TlsEngineSession session)
	{
		int start = buffer.position();
		this.writeFields(buffer);
		buffer.writeVarBytes(this.token);
		this.writePayload(buffer, start, session.getClientHandshakeKeys());
		this.encodedLength = buffer.position() - start;
	}

	@Override
	public void parseHeader(VarIntBuffer buffer, TlsEngineSession session)
	{
		int start = buffer.position();
		this.readFields(buffer);
		// The token is read as a variable-length integer count followed by that many bytes, which
		// mirrors writeVarBytes in parseTail.
		this.token = buffer.readBytes((int) buffer.readVarInt());
		this.parsePayload(buffer, start, session.getServerHandshakeKeys());
		this.encodedLength = buffer.position() - start;
	}

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		b.append("[INITIAL    ] ");
		this.appendDescription(b);
		b.append(", Token("+StringUtil.toHex(this.token)+")");
		b.append(", PkNum("+this.packetNumber+")");
		this.appendFrames(b);
		return(b.toString());
	}

	/**
	 * The field starts as the shared empty byte array, so writing and toString have a value before
	 * setToken is called.
	 */
	private byte[] token = CryptoConfigBase.EMPTY_BYTES;
}
