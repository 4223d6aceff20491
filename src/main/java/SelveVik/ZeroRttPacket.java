/*
 * Builds a 0-RTT packet whose flag byte is 0xE0 for one specific version and 0xD0 for every other.
 * parseTail writes the fields and the payload with the session's write key, parseHeader reads them
 * with its read key, and both record the bytes used in encodedLength.
 */
package SelveVik;

class ZeroRttPacket
	extends RoutingPacket
{
	/**
	* Creates a 0-RTT packet for the given version.
	*/
	public ZeroRttPacket( long version )
	{
		flags = (version == 1798521807L ? 0xE0 : 0xD0 );
		setVersion(version);
	}

	@Override
	public int getDataLength()
	{
		return 2;
	}

	@Override
	public void parseTail( VarIntBuffer w, TlsEngineSession l )
	{
		int start = w.position();
		writeFields( w );
		writePayload( w, start, l.getWriteKey() );
		encodedLength = w.position()-start;
	}

	@Override
	public void parseHeader( VarIntBuffer r, TlsEngineSession l )
	{
		int start = r.position();
		readFields( r );
		parsePayload( r, start, l.getReadKey() );
		encodedLength = r.position() - start;
	}

	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		buf.append("[0-RTT      ] ");
		appendDescription(buf);
		buf.append(", PkNum(" + packetNumber + ")");
		appendFrames(buf);
		return buf.toString();
	}
}
