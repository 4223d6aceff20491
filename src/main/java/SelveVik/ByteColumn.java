package SelveVik;

/**
 * A column holding a single byte value.
 */
class ByteColumn extends RowBase.Column
{
	private static final Byte MIN_VALUE = Byte.valueOf((byte) 0);
	private static final Byte MAX_VALUE = Byte.valueOf((byte) 127);

	public ByteColumn()
	{
		super(null, SqlTypeCode.BYTE, 1);
	}

	public ByteColumn(byte startingValue)
	{
		super(Byte.valueOf(startingValue), SqlTypeCode.BYTE, 1);
	}

	public ByteColumn(ByteColumn o)
	{
		super(o);
	}

	public Object getHighValue()
	{
		return MAX_VALUE;
	}

	public void setValue(Object val) throws Exception
	{
		super.setValue(val == null ? val : (Byte)val);
	} 

	protected RowBase.Column newInstance(boolean inR)
	{
		return new ByteColumn(this);
	}

	// Reads one byte at offset.
	public int decodeFrom(int pageSize, byte[] data, int offset, RowBase.Column over)
	{
		// Reads the byte at offset into value and returns the next offset.
		value = ByteCodec.decode(data[offset]);
		return offset + 1;
	}

	public int getIntValue()
	{
		// A null value reads as 0. Stored bytes are read unsigned, so (byte)-1 gives 255.
		return (null == value) ? (int) MIN_VALUE.byteValue() : ((Byte) value).byteValue() & 0xFF;
	}

}
