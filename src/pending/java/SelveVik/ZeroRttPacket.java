package SelveVik;

class ZeroRttPacket
	extends RoutingPacket
{
	/**
	* Creates a 0-RTT packet for the given version.
	*/
	public ZeroRttPacket( long version )
	{
		// The header type byte depends on the version.
		headerType = (version == 1798521807L ? 0xE0 : 0xD0 );
		setVersion(version);
	}

	@Override
	public int getPacketSpace()
	{
		return 2;
	}

	@Override
	public void encode( PacketStream w, PacketKeys l )
	{
		// The start position is taken before the header is written. Encryption therefore starts
		// from the packet start, and encodedLength includes the header.
		int start = w.getPosition();
		writeFields( w );
		encryptPayload( w, start, l.getWriteKey() );
		encodedLength = w.getPosition()-start;
	}

	@Override
	public void decode( PacketStream r, PacketKeys l )
	{
		// The length counts from the packet start, header included, to where decryption ends.
		int start = r.getPosition();
		readFields( r );
		decryptPayload( r, start, l.getReadKey() );
		encodedLength = r.getPosition() - start;
	}

	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		buf.append("[0-RTT      ] ");
		appendDescription(buf);
		buf.append(", PkNum(" + packetNumber + ")");
		appendDetails(buf);
		return buf.toString();
	}
}
