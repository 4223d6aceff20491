package SelveVik;

/**
 * HTTP/2 SETTINGS frame holding the six optional SETTINGS parameters.
 */
class Http2SettingsFrame extends Http2Frame
{
	// The SETTINGS parameters 1 to 6 (RFC 9113 section 6.5.2).
	private int headerTableSize = -1;
	/**
	 * -1 means unset, and unset fields are left out of the data.
	 */
	private int enablePush = -1;
	private int maxConcurrentStreams = -1;
	private int initialWindowSize = -1;
	private int maxFrameSize = -1;
	private int maxHeaderListSize = -1;
	
	/**
	 * Fetches the header table size.
	 */
	public int getHeaderTableSize()
	{
		return this.headerTableSize;
	}
	
	/**
	 * Fetches the enable push setting.
	 */
	public int getEnablePush()
	{
		return this.enablePush;
	}
	
	/**
	 * Fetches the maximum number of concurrent streams.
	 */
	public int getMaxConcurrentStreams()
	{
		return this.maxConcurrentStreams;
	}
	
	/**
	 * Fetches the initial window size.
	 */
	public int getInitialWindowSize()
	{
		return this.initialWindowSize;
	}
	
	/**
	 * Fetches the maximum frame size.
	 */
	public int getMaxFrameSize()
	{
		return this.maxFrameSize;
	}
	
	/**
	 * Fetches the maximum header list size.
	 */
	public int getMaxHeaderListSize()
	{
		return this.maxHeaderListSize;
	}
	
	/**
	 * Sets the maximum number of concurrent streams.
	 * @param val The value of the setting.
	 */
	public void setMaxConcurrentStreams(int val)
	{
		this.maxConcurrentStreams = val;
	}
	
	/**
	 * Sets the initial window size.
	 * @param val The value of the setting.
	 */
	public void setInitialWindowSize(int val)
	{
		this.initialWindowSize = val;
	}

	/**
	 * Determines whether the lowest flag bit is set.
	 * @return True if the flag is set.
	 */
	public boolean isAck()
	{
		// Only the lowest bit is tested; other flag bits are ignored.
		return (this.getFlags() & 0x01) == 1;
	}
	
	/**
	 * Sets the lowest flag bit.
	 */
	public void setAck()
	{
		this.setFlags(this.getFlags() | 0x01);
	}

	// OVERRIDES
	/**
	 * Gets the data for the packet.
	 * @return The data for the packet.
	 */
	@Override
	public byte[] encode()
	{
		// COMPILE THE FIELD LISTING.
		BinaryPacketBuffer bits = new BinaryPacketBuffer();
		if (this.headerTableSize != -1)
		{
			// Each set field is written as its tag 1 to 6 followed by its value.
			bits.writeUInt16(1);
			bits.writeInt(this.headerTableSize);
		}
		if (this.enablePush != -1)
		{
			bits.writeUInt16(2);
			bits.writeInt(this.enablePush);
		}
		if (this.maxConcurrentStreams != -1)
		{
			bits.writeUInt16(3);
			bits.writeInt(this.maxConcurrentStreams);
		}
		if (this.initialWindowSize != -1)
		{
			bits.writeUInt16(4);
			bits.writeInt(this.initialWindowSize);
		}
		if (this.maxFrameSize != -1)
		{
			bits.writeUInt16(5);
			bits.writeInt(this.maxFrameSize);
		}
		if (this.maxHeaderListSize != -1)
		{
			bits.writeUInt16(6);
			bits.writeInt(this.maxHeaderListSize);
		}

		// RETURN THE DATA.
		this.setType(4);
		this.setPayload(bits.toBytes());
		return super.encode();
	}
		
	/**
	 * Reads the packet from the data.
	 * @param data The data for the packet.
	 */
	@Override
	public void decode(byte[] data)
	{
		// READ THE STANDARD DATA FOR THE PACKET.
		super.decode(data);
		
		// READ THE FIELDS.
		BinaryPacketBuffer bits = new BinaryPacketBuffer(this.getPayload());
		while (bits.remaining() > 0)
		{
			switch (bits.readUInt16())
			{
				case 1:
					this.headerTableSize = bits.readInt();
					break;
				case 2:
					this.enablePush = bits.readInt();
					break;
				case 3:
					this.maxConcurrentStreams = bits.readInt();
					break;
				case 4:
					this.initialWindowSize = bits.readInt();
					break;
				case 5:
					this.maxFrameSize = bits.readInt();
					break;
				case 6:
					this.maxHeaderListSize = bits.readInt();
					break;
				default:
					// Unknown tags still have their value read, so the rest of the payload stays
					// aligned.
					bits.readInt();
					break;
			}
		}
	}
}
