/*
 * Holds the fields of a fixed-width text record, reads them from a byte array at an offset and
 * writes them back through a message buffer. reset sets the defaults and runs both in the
 * constructor and at the start of parse, so fields that parse does not read keep those defaults.
 * Version and capability are stored in their wire form and mapped to small codes by the paired
 * getters and setters.
 */
package SelveVik;

// This class represents remote configuration parameters.
class RemoteInfoRecord
{
	
	private String remoteSsid;
	private String remotePassword;
	private String userData;
	
	private String sendAllowed;
	private String receiveAllowed;
	private String encrypted;
	private String capability;
	private String compressed;
	
	private int version;
	private int bufferSize;
	private int credit;
	
	private byte[] keyBytes;
	
	public RemoteInfoRecord()
	{
		reset();
	}

	public void reset()
	{
		remoteSsid = "";
		remotePassword = "";
		userData = "";

	    sendAllowed = "Y";
	    receiveAllowed = "N";
	    encrypted = "N";
	    capability = "B";
	    compressed = "N";

	    version = 1;
	    bufferSize = 0x800;
	    credit = 99;

		// write emits these key bytes as they are, so an unparsed record sends
		// AbstractStore.CR_BYTE in the key position.
		keyBytes = AbstractStore.CR_BYTE;
	}
	
	
	public String getRemoteSsid()
	{
		return remoteSsid;
	}

	public String getRemotePassword()
	{
		return remotePassword;
	}

	public String getSendAllowed()
	{
		return sendAllowed;
	}

	/**
	 * Case-insensitive mapping "B"→0, "S"→1, "R"→2; any other stored letter also yields 0.
	 */
	public int getCapabilityCode()
	{
		if (capability.equalsIgnoreCase("B"))
			return 0;
		if (capability.equalsIgnoreCase("S"))
			return 1;
		if (capability.equalsIgnoreCase("R"))
			return 2;

		return 0;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public int getCredit()
	{
		return credit;
	}

	/**
	 * Wire versions 1, 2, 4 and 5 map to codes 0 to 3; any other stored version, for example 3
	 * read by parse, reports 3.
	 */
	public int getVersionCode()
	{
		switch(version)
		{
			case 1:
				return 0;
			case 2:
				return 1;
			case 4:
				return 2;
			case 5:
				return 3;
		}

		return 3;
	}

	public boolean isCompressed()
	{
		return parseFlag(compressed);
	}

	public void setRemoteSsid(String value)
	{
		remoteSsid = value;
	}

	public void setRemotePassword(String value)
	{
		remotePassword = value;
	}

	public void setSendAllowedFlag(String value)
	{
		sendAllowed = value;
	}

	/**
	 * Inverse of getCapabilityCode; values outside 0 to 2 fall back to "B".
	 */
	public void setCapability(int value)
	{
		if (value == 0)
			capability = "B";
		else if (value == 2)
			capability = "R";
		else if (value == 1)
			capability = "S";
		else
			capability = "B";
	}

	public void setBufferSize(int value)
	{
		bufferSize = value;
	}

	public void setCredit(int value)
	{
		credit = value;
	}

	/**
	 * Inverse of getVersionCode; a negative code or one above 3 stores version 5.
	 */
	public void setVersion(int value)
	{
		switch(value)
		{
			case 0:
				version = 1;
				break;
			case 1:
				version = 2;
				break;
			case 2:
				version = 4;
				break;
			case 3:
				version = 5;
				break;
			default:
				version = 5;
		}
	}

	public void setCompressedFlag(boolean value)
	{
		compressed = flagOf(value);
	}

	private boolean parseFlag(String value)
	{
		return value.equalsIgnoreCase("Y");
	}

	private String flagOf(boolean value)
	{
		return value?"Y":"N";
	}

	/**
	 * True only when the version is 5 or higher and the compressed flag is "Y" in any case.
	 */
	public boolean hasExtendedFlag()
	{
		return (version >= 0x05) && parseFlag(compressed);
	}

	/**
	 * The byte at offset is skipped (write puts "X" there). The fields then sit at fixed
	 * positions: version 1 char at +1, SSID 25 at +2, password 8 at +27, buffer size 5 at +35,
	 * then one char each for capability, receive, send and encryption at +40 to +43, and credit 3
	 * at +44. Non-digit text in a numeric field makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public void parse(byte []pack, int offset)
	{
	    reset();

		// The version comes from a single character, so only 0 to 9 can be parsed.
		version = Integer.parseInt(StringUtil.getString(pack, offset + 1, 1));
	    remoteSsid = StringUtil.getString(pack, offset + 2, 25).trim();
	    remotePassword = StringUtil.getString(pack, offset + 27, 8).trim();
	    bufferSize = Integer.parseInt(StringUtil.getString(pack, offset + 35, 5));
	    capability = StringUtil.getString(pack, offset + 40, 1).trim();
	    receiveAllowed = StringUtil.getString(pack, offset + 41, 1).trim();
	    sendAllowed = StringUtil.getString(pack, offset + 42, 1).trim();
	    // 43
	    encrypted = StringUtil.getString(pack, offset + 43, 1).trim();
	    credit = Integer.parseInt(StringUtil.getString(pack, offset + 44, 3));
	    // 47
	    if (version >= 0x05)
	    {
	    	// Before version 5 this byte is not read and compressed keeps the "N" set by reset.
	    	// Bytes +48 to +51 are skipped either way.
	    	compressed = StringUtil.getString(pack, offset + 47, 1).trim();
	    }
	    // User data fills +52 to +59, and exactly one key byte is taken at +60.
	    userData = StringUtil.getString(pack, offset + 52, 8).trim();
	    keyBytes = StringUtil.subBytes(pack, offset + 60, 1);
	}

	/**
	 * Writes the same layout that parse reads. The version goes out as version + "", which is one
	 * character only for versions 0 to 9.
	 */
	public void write(OftpMessageBuffer buffer)
	{
		buffer.writeString("X");
		buffer.writeString(version + "");
	    buffer.writeFixedString(this.remoteSsid, 25, "Remote SSID code");
	    buffer.writeFixedString(this.remotePassword, 8, "Remote Password");
	    buffer.writeZeroPaddedLong(this.bufferSize, 5, "Data Exchange Buffer Size");
		buffer.writeFixedString(this.capability, 1, "Send/Receive Capabilities");
		buffer.writeString(this.receiveAllowed);
		buffer.writeString(this.sendAllowed);
		buffer.writeString(this.encrypted);
		buffer.writeZeroPaddedLong(this.credit, 3, "Credit");
		// Before version 5 all five bytes from +47 are reserved. From version 5 the first of them
		// carries the compressed flag, and hasExtendedFlag reduces to that flag here.
		if(this.version < 5)
			buffer.writeFixedString("", 5, "Reserved");
		else
		{
			buffer.writeString(hasExtendedFlag() ? "Y" : "N");
			buffer.writeFixedString("", 4, "Reserved");
		}

		buffer.writeFixedString(this.userData, 8, "User Data");
	    buffer.writeBytes(this.keyBytes);
	}

	/**
	 * Capability "S" alone means the record cannot receive.
	 */
	public boolean canReceive()
	{
		return capability.equalsIgnoreCase("B") || capability.equalsIgnoreCase("R");
	}

}

// EOF
