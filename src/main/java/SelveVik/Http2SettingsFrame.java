package SelveVik;

/**
 * Packet holding six optional index values.
 */
class Http2SettingsFrame extends Http2Frame
{
	// Holds the internal field ordinals.
	private int primaryIndex = -1;
	/**
	 * -1 means unset, and unset fields are left out of the data.
	 */
	private int secondaryIndex = -1;
	private int tertiaryIndex = -1;
	private int quaternaryIndex = -1;
	private int quinaryIndex = -1;
	private int senaryIndex = -1;
	
	/**
	 * Fetches the primary index.
	 */
	public int getPrimaryIndex()
	{
		return this.primaryIndex;
	}
	
	/**
	 * Fetches the secondary index.
	 */
	public int getSecondaryIndex()
	{
		return this.secondaryIndex;
	}
	
	/**
	 * Fetches the tertiary index.
	 */
	public int getTertiaryIndex()
	{
		return this.tertiaryIndex;
	}
	
	/**
	 * Fetches the quaternary index.
	 */
	public int getQuaternaryIndex()
	{
		return this.quaternaryIndex;
	}
	
	/**
	 * Fetches the quinary index.
	 */
	public int getQuinaryIndex()
	{
		return this.quinaryIndex;
	}
	
	/**
	 * Fetches the senary index.
	 */
	public int getSenaryIndex()
	{
		return this.senaryIndex;
	}
	
	/**
	 * Sets the tertiary index.
	 * @param val The value of the index.
	 */
	public void setTertiaryIndex(int val)
	{
		this.tertiaryIndex = val;
	}
	
	/**
	 * Sets the quaternary index.
	 * @param val The value of the index.
	 */
	public void setQuaternaryIndex(int val)
	{
		this.quaternaryIndex = val;
	}

	/**
	 * Determines whether the lowest flag bit is set.
	 * @return True if the flag is set.
	 */
	public boolean isFlagged()
	{
		// Only the lowest bit is tested; other flag bits are ignored.
		return (this.getFlags() & 0x01) == 1;
	}
	
	/**
	 * Sets the lowest flag bit.
	 */
	public void markFlagged()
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
		if (this.primaryIndex != -1)
		{
			// Each set field is written as its tag 1 to 6 followed by its value.
			bits.writeUInt16(1);
			bits.writeInt(this.primaryIndex);
		}
		if (this.secondaryIndex != -1)
		{
			bits.writeUInt16(2);
			bits.writeInt(this.secondaryIndex);
		}
		if (this.tertiaryIndex != -1)
		{
			bits.writeUInt16(3);
			bits.writeInt(this.tertiaryIndex);
		}
		if (this.quaternaryIndex != -1)
		{
			bits.writeUInt16(4);
			bits.writeInt(this.quaternaryIndex);
		}
		if (this.quinaryIndex != -1)
		{
			bits.writeUInt16(5);
			bits.writeInt(this.quinaryIndex);
		}
		if (this.senaryIndex != -1)
		{
			bits.writeUInt16(6);
			bits.writeInt(this.senaryIndex);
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
					this.primaryIndex = bits.readInt();
					break;
				case 2:
					this.secondaryIndex = bits.readInt();
					break;
				case 3:
					this.tertiaryIndex = bits.readInt();
					break;
				case 4:
					this.quaternaryIndex = bits.readInt();
					break;
				case 5:
					this.quinaryIndex = bits.readInt();
					break;
				case 6:
					this.senaryIndex = bits.readInt();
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
