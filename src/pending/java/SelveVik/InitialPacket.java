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
		this.headerLength = (version == 1798521807L) ? 208 : 192;
		this.setVersion(version);
	}

	@Override
	public int getKind()
	{
		return(0);
	}

	@Override
	public void writeTo(VarIntBuffer buffer, TlsEngineSession session)
	{
		// The start position is kept so dataLength covers the fields, the token and the tail.
		int start = buffer.position();
		this.writeFields(buffer);
		buffer.writeVarBytes(this.token);
		// Written with the client handshake keys; readFrom uses the server keys.
		this.writeTail(buffer, start, session.getClientHandshakeKeys());
		this.dataLength = buffer.position() - start;
	}

	@Override
	public void readFrom(VarIntBuffer buffer, TlsEngineSession session)
	{
		int start = buffer.position();
		this.readFields(buffer);
		// The token is length prefixed, matching writeVarBytes when writing.
		this.token = buffer.readBytes((int) buffer.readVarInt());
		this.readTail(buffer, start, session.getServerHandshakeKeys());
		this.dataLength = buffer.position() - start;
	}

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		b.append("[INITIAL    ] ");
		this.appendDescription(b);
		b.append(", Token("+HexUtil.toHex(this.token)+")");
		b.append(", PkNum("+this.packetNumber+")");
		this.appendTail(b);
		return(b.toString());
	}

	/**
	 * Starts as the shared empty array so writing and printing work before setToken is called.
	 */
	private byte[] token = CryptoConfigBase.EMPTY_BYTES;
}
