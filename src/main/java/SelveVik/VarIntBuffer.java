package SelveVik;

class VarIntBuffer extends BinaryPacketBuffer {

	public VarIntBuffer() 
	{
		super();
	}

	public VarIntBuffer(byte[] data)
	{
		super(data);
	}

	/**
	 * The two top bits of the first byte hold the size: 1, 2, 4 or 8 bytes for up to 6, 14, 30 or
	 * 62 value bits.
	 */
	// Fixed-size big-endian fields and positions (RFC 9000 section 1.3 notation: uint8 ... uint64).
	public int position()
	{
		return this.position;
	}

	public byte byteAt(int index)
	{
		return this.getByte(index);
	}

	public byte[] sliceBytes(int offset, int length)
	{
		return this.copyBytes(offset, length);
	}

	// The names the QUIC and HTTP/3 code reads and writes with.
	public byte[] getBytes()
	{
		return this.toArray();
	}

	public byte[] slice(int offset, int length)
	{
		return this.copyBytes(offset, length);
	}

	public void seek(int index)
	{
		this.setPosition(index);
	}

	// The read position, e.g. where the protected part of a header starts.
	public int mark()
	{
		return this.position;
	}

	// How many bytes have been read so far.
	public int getEncodedSize()
	{
		return this.position;
	}

	public void setLimit(int limit)
	{
		this.limit = limit;
	}

	public void append(byte[] data, int offset, int length)
	{
		this.writeBytes(data, offset, length);
	}

	public void writeRawBytes(byte[] data)
	{
		this.writeBytes(data);
	}

	// A variable-length integer length, then the bytes.
	public void writeVarBytes(byte[] data)
	{
		this.writeLengthPrefixedBytes(data);
	}

	public long readUnsignedInt()
	{
		return this.readUint32();
	}

	public void writeUnsignedInt(long value)
	{
		this.writeUint32(value);
	}

	// A frame type is a variable-length integer (RFC 9000 section 12.4).
	public void writeFrameType(int type)
	{
		this.writeVarInt(type);
	}

	void writeUnsignedByte(int value)
	{
		this.writeByte(value & 0xFF);
	}

	public void writeUint8(int value)
	{
		this.writeByte(value & 0xFF);
	}

	public void writeUint16(int value)
	{
		this.writeUnsignedShort(value & 0xFFFF);
	}

	public void writeUint24(int value)
	{
		this.writeMedium(value & 0xFFFFFF);
	}

	public void writeUint32(long value)
	{
		this.writeInt(value & 0xFFFFFFFFL);
	}

	public int readUint8()
	{
		return this.readByte() & 0xFF;
	}

	public int readUint16()
	{
		return this.readUnsignedShort();
	}

	public int readUint24()
	{
		return (int) (this.readSized(3) & 0xFFFFFFL);
	}

	public long readUint32()
	{
		return this.readSized(4) & 0xFFFFFFFFL;
	}

	public long readUint64()
	{
		return this.readSized(8);
	}

	public static int variableLengthSize(long value) 
	{
		if (value < 0) 
		{
			throw new ProtocolException(-1, "Failed to write variable length integer: " + value);
		} 
		else if (value <= 0x3FL) 
		{
			return 1;
		} 
		else if (value <= 0x3FFFL) 
		{
			return 2;
		} 
		else if (value <= 0x3FFFFFFFL) 
		{
			return 4;
		} 
		else if (value <= 0x3FFFFFFFFFFFFFFFL) 
		{
			return 8;
		}

		return -1;
	}

	public void writeVarInt(long value) 
	{
		if (value >= 0 && value <= 0x3FL) 
		{
			// 1 byte.
			this.writeByte((byte) value);
		} 
		else if (value >= 0 && value <= 0x3FFF) {
			// 1 byte.
			int vi = (int) value;
			// 0x40 marks two bytes: 300 is written as 0x41 0x2C.
			this.writeUnsignedByte(0x40 | (vi >> 8));
			// 2 byte.
			this.writeUnsignedByte(vi & 0xFF);
		} 
		else if (value >= 0 && value <= 0x3FFFFFFF) 
		{
			// 1 byte.
			int vi = (int) value;
			this.writeUnsignedByte(0x80 | ((vi >> 24) & 0xFF));
			// 2 byte.
			this.writeUnsignedByte((vi >> 16) & 0xFF);
			// 3 byte.
			this.writeUnsignedByte((vi >> 8) & 0xFF);
			// 4 byte.
			this.writeUnsignedByte(vi & 0xFF);
		} 
		else if (value >= 0 && value <= 0x3FFFFFFFFFFFFFFFL) 
		{
			// 1 byte.
			this.writeUnsignedByte(0xC0 | (((int) (value >> 56)) & 0xFF));
			// 2 byte.
			this.writeUnsignedByte(((int) (value >> 48)) & 0xFF);
			// 3 byte.
			this.writeUnsignedByte(((int) (value >> 40)) & 0xFF);
			// 4 byte.
			this.writeUnsignedByte(((int) (value >> 32)) & 0xFF);
			// 5 byte.
			this.writeUnsignedByte((int) ((value >> 24) & 0xFF));
			// 6 byte.
			this.writeUnsignedByte((int) ((value >> 16) & 0xFF));
			// 7 byte.
			this.writeUnsignedByte((int) ((value >> 8) & 0xFF));
			// 8 byte.
			this.writeUnsignedByte((int) (value & 0xFF));
		} 
		else 
			throw new ProtocolException(-1, "Failed to write variable length integer.");
	}

	public void writeSizedVarInt(long value) 
	{
		// Calc the value length
		int valLen = 0;
		if (value >= 0 && value <= 0x3FL) 
		{
			valLen = 1;
		} 
		else if (value >= 0 && value <= 0x3FFF) 
		{
			valLen = 2;
		} 
		else if (value >= 0 && value <= 0x3FFFFFFF) 
		{
			valLen = 4;
		} 
		else if (value >= 0 && value <= 0x3FFFFFFFFFFFFFFFL) 
		{
			valLen = 8;
		} 
		else 
		{
			throw new ProtocolException(-1, "Invalid variable length integer.");
		}

		// Write the value length, then the value
		this.writeVarInt(valLen);
		this.writeVarInt(value);
	}

	public long readVarIntAndLength(int[] len) 
	{
		long first = this.readByte() & 0xFF;

		// The top two bits select the size: 0xC0 gives 1<<3 = 8 bytes.
		int valueLen = 1 << (((int) first & 0xC0) >> 6);
		long value = first & 0x3F;

		if (len != null && len.length > 0) 
			len[0] = valueLen;

		// Based on the first bit (detected earlier in valueLen),
		// read the rest of the value
		if (valueLen == 1) {
			return value;
		} else if (valueLen == 2) {
			value = (value << 8) | ((long) this.readByte() & 0xFF);
		} else if (valueLen == 4) {
			value = (value << 24) | (((long) this.readUint24()) & 0xFFFFFFFFL);
		} else if (valueLen == 8) {
			value = (value << 56) | (this.readSized(7));
		} else {
			throw new ProtocolException(-1, "Failed to decode variable length integer.");
		}
		return value;
	}

	public long readVarInt() 
	{
		return this.readVarIntAndLength(null);
	}

	public long readLengthPrefixedVarInt() 
	{
		// Read the length
		int givenLen = (int) this.readVarInt();

		// Read the value, which includes its size calculation
		int[] readLen = new int[1];
		readLen[0] = 0;
		long value = this.readVarIntAndLength(readLen);

		// The declared length has to match the size found in the value's own prefix.
		if (givenLen != readLen[0]) 
			throw new ProtocolException(-1, "Failed to decode length and variable length integer.");
		return value;
	}

	public void writeVarIntPair(long value1, long value2) 
	{
		this.writeVarInt(value1);
		this.writeSizedVarInt(value2);
	}

	public void writeLengthPrefixedBytes(byte[] value1) 
	{
		// An empty array writes only a zero length byte.
		this.writeVarInt(value1.length);
		if (value1.length > 0) 
		{
			this.writeBytes(value1);
		}
	}

	public void reset() 
	{
		this.position = 0;
		this.limit = 0;
	}
}
