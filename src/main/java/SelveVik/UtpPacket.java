/*
 * Builds and parses packets in a BinaryPacketBuffer, either from an outgoing header written by the
 * five-argument constructor or from received bytes. getType reads the header length at offset 1,
 * getConnectionId reads the data length at offset 11, and the seq and ack values are cached in the
 * timestamp fields. An outgoing packet gets its extra header fields appended, then writeSize to
 * fix the header length, then its payload, then encode to fill in the data length. next and
 * previous link packets into a list.
 */
package SelveVik;

class UtpPacket extends SentPacketInfo
{

	UtpPacket()
	{
		buffer = new BinaryPacketBuffer();
		timestamp = -1L;
		timestampDiff = -1L;
		rate = 0.0D;
		retransmitCount = 0;
		next = null;
		previous = null;
	}

	public UtpPacket(int i, int j, int k, long timestamp, long timestampDiff)
	{
		buffer = new BinaryPacketBuffer();
		this.timestamp = -1L;
		this.timestampDiff = -1L;
		rate = 0.0D;
		retransmitCount = 0;
		next = null;
		previous = null;
		// Bit 0x40 is always set on built packets, and both length fields start at 0 until
		// writeSize and encode fill them in.
		buffer.writeByte((byte)((i | 0x40) & 0xff));
		buffer.writeShort(0);
		buffer.writeInt(timestamp);
		buffer.writeInt(timestampDiff);
		buffer.writeShort(0);
		this.timestamp = timestamp;
		this.timestampDiff = timestampDiff;
	}

	public UtpPacket(byte data[])
	{
		buffer = new BinaryPacketBuffer();
		timestamp = -1L;
		timestampDiff = -1L;
		rate = 0.0D;
		retransmitCount = 0;
		next = null;
		previous = null;
		buffer.setData(data);
		parseHeader();
		// Seq and ack are read from the fixed offsets 3 and 7 of the received bytes.
		timestamp = buffer.readUnsignedIntAt(3);
		timestampDiff = buffer.readUnsignedIntAt(7);
	}

	public int getType()
	{
		return buffer.readUnsignedShortAt(1);
	}

	public int getConnectionId()
	{
		return buffer.readUnsignedShortAt(11) & 0xffff;
	}

	@Override
	public int getLength()
	{
		return buffer.size();
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public long getTimestampDiff()
	{
		return timestampDiff;
	}

	public boolean isSyn()
	{
		// Flag bits of the first byte: 1 is SYN, 2 is ACK, 4 is EACK, 8 is RST and 0x10 is NUL.
		return (buffer.byteAt(0) & 1) == 1;
	}

	public boolean isAck()
	{
		return (buffer.byteAt(0) & 2) == 2;
	}

	public boolean isEack()
	{
		return (buffer.byteAt(0) & 4) == 4;
	}

	public boolean isRst()
	{
		return (buffer.byteAt(0) & 8) == 8;
	}

	public boolean isNul()
	{
		return (buffer.byteAt(0) & 0x10) == 16;
	}

	public long[] getSelectiveAcks()
	{
		// Entries follow the 13 fixed header bytes, 4 bytes each; for example, a header length of
		// 21 gives (21 - 13) / 4 = 2 acks, read at offsets 13 and 17.
		int i = (getType() - 13) / 4;
		long acks[] = new long[i];
		for(int j = 0; j < i; j++)
			acks[j] = readUnsignedInt(13 + j * 4);

		return acks;
	}

	public void writeShort(int i)
	{
		buffer.writeShort(i);
	}

	public void writeUnsignedInt(long l)
	{
		buffer.writeInt(l);
	}

	public void writeBytes(byte data[])
	{
		buffer.writeBytes(data);
	}

	public void writeBytesRange(byte data[], int i, int j)
	{
		buffer.writeBytes(data, i, j);
	}

	public void writeSize()
	{
		// Stores the current size as the header length, so it must run after the last header field
		// and before any payload is written.
		buffer.writeShortAt(1, (long)buffer.size());
	}

	public byte[] encode()
	{
		// The data length is everything past the header; for example, size 113 with header length
		// 13 writes 100 at offset 11.
		writePayloadLength();
		prepareHeader();
		return buffer.toByteArray();
	}

	public byte[] getPayload()
	{
		int i = getConnectionId();
		// A packet with no payload returns the shared empty array rather than a new one.
		if(i == 0)
			return EMPTY;
		else
			return buffer.copyBytes(getType(), i);
	}

	public int readUnsigned(int i)
	{
		return buffer.readUnsignedShortAt(i);
	}

	public long readUnsignedInt(int i)
	{
		return buffer.readUnsignedIntAt(i);
	}

	private void writePayloadLength()
	{
		buffer.writeShortAt(11, (long)(buffer.size() - getType()));
	}

	private void prepareHeader()
	{
	}

	private void parseHeader()
	{
	}

	public String describe(boolean sending)
	{
		return describeFlags(sending ? "SEND: " : "RECV: ");
	}

	private String describeFlags(String s)
	{
		String s1 = s + "[";
		PacketBuffer text = new PacketBuffer();
		text.setText(s1);
		if(isSyn())
			text.append("SYN");
		if(isAck())
		{
			// A comma goes in only once text beyond the prefix and bracket exists, so the first
			// flag has none.
			if(text.length() > s1.length())
				text.append(",");
			text.append("ACK");
		}
		if(isEack())
		{
			if(text.length() > s1.length())
				text.append(",");
			text.append("EACK");
		}
		if(isNul())
		{
			if(text.length() > s1.length())
				text.append(",");
			text.append("NUL");
		}
		if(isRst())
		{
			if(text.length() > s1.length())
				text.append(",");
			text.append("RST");
		}
		if(getConnectionId() > 0)
		{
			if(text.length() > s1.length())
				text.append(",");
			text.append("DATA");
		}
		text.append("] Seq=");
		text.appendLong(getTimestamp());
		text.append(", Ack=");
		text.appendLong(getTimestampDiff());
		if(isSyn())
		{
			text.append(", MaxOutstandingSegments=");
			// SYN packets carry three 2-byte fields at offsets 13, 15 and 17.
			text.appendInt(readUnsigned(13));
			text.append(", MaxSegmentSize=");
			text.appendInt(readUnsigned(15));
			text.append(", Options=");
			text.append(Integer.toHexString(readUnsigned(17)));
		}
		if(isEack())
		{
			long acks[] = getSelectiveAcks();
			for(int i = 0; i < acks.length; i++)
			{
				if(i > 0)
					text.append(",");
				else
					text.append(", EACK=");
				text.appendLong(acks[i]);
			}
		}
		text.append(", DataLen=");
		text.appendInt(getConnectionId());
		return text.getText();
	}

	public static boolean isValid(byte data[])
	{
		// True when the header length plus the data length equals the array length; the array
		// needs at least 13 bytes or indexing throws.
		return ((data[1] & 0xff) << 8 | data[2] & 0xff) + ((data[11] & 0xff) << 8 | data[12] & 0xff) == data.length;
	}

	public static boolean isSynPacket(byte data[])
	{
		return (data[0] & 1) == 1;
	}

	@Override
	public String toString()
	{
		return super.toString() + " " + describeFlags("") + " RetransmitCount:" + retransmitCount;
	}

	// The names the connection uses: the header is flags(1) headerLength(2) seq(4) ack(4) dataLength(2).
	public long getSeq() { return getTimestamp(); }
	public long getAck() { return getTimestampDiff(); }
	public int getPayloadOffset() { return getType(); }
	public int getPayloadLength() { return getConnectionId(); }
	public long[] getEacks() { return getSelectiveAcks(); }
	public int readShort(int i) { return readUnsigned(i); }
	public void appendShort(int i) { writeShort(i); }
	public void addAckEntry(long seq) { writeUnsignedInt(seq); }
	public void seal() { writeSize(); }
	public void setPayload(byte data[]) { writeBytes(data); }
	public void setPayloadRange(byte data[], int i, int j) { writeBytesRange(data, i, j); }
	public byte[] toBytes() { return encode(); }
	public String toLogString(boolean sending) { return describe(sending); }

	private BinaryPacketBuffer buffer;
	public static final byte EMPTY[] = new byte[0];
	private long timestamp;
	private long timestampDiff;
	public double rate;
	public int retransmitCount;
	public double retransmitAt;
	public double sentAt;
	/**
	 * Links to the neighbouring packets in a doubly linked list.
	 */
	public UtpPacket next;
	public UtpPacket previous;
}
