/*
 * Stores a two-byte short value in a row. decodeFrom reads it from a page buffer, setValue accepts
 * only a Short or null, and compareNonNull orders it against another value after converting that
 * value with toShortValue.
 */
package SelveVik;

class ShortColumn extends RowBase.Column
{

	/**
	 * INT and LONG2 values are narrowed by shortValue, so 70000 becomes 4464. CHAR text goes
	 * through Short.parseShort, which throws for non-numeric or out-of-range text. Any other type
	 * must be SHORT by its min key, and a null value is rejected first.
	 */
	private static short toShortValue(ValueRef value)
	{
		ValueType2 type = value.getMaxKey();
		Checks.check(!value.isNull(), "XBase core: null value in IntColumn cannot be casted to integer value");

		if (type.isSameType(SqlTypeCode.INT))
			return ((Integer)value.getValue()).shortValue();
		else if (type.isSameType(SqlTypeCode.LONG2))
			return ((Long)value.getValue()).shortValue();
		else if (type.isSameType(ValueType2.CHAR))
			return Short.parseShort(value.getValue().toString());
		else
		{
			Checks.check(value.getMinKey().isSameType(SqlTypeCode.SHORT), "XBase core: wrong column type to cast value");
			return (Short) value.getValue();
		}
	}

	public ShortColumn()
	{
		// Short.SIZE >> 3 is 16 / 8, which gives a width of 2 bytes.
		super(null, SqlTypeCode.SHORT, Short.SIZE >> 3);
	}

	public ShortColumn(short value)
	{
		super(value, SqlTypeCode.SHORT, Short.SIZE >> 3);
	}

	public ShortColumn(ShortColumn src)
	{
		super(src);
	}

	@Override
	public Object getHighValue()
	{
		return Short.MAX_VALUE;
	}

	@Override
	public void setValue(Object value) throws Exception
	{
		// The cast makes any non-Short value throw ClassCastException before the base class sees
		// it; null passes through.
		super.setValue(value == null ? value : (Short)value);
	}

	public short getShortValue()
	{
		Checks.check(!isNull(), "Null value cannot be casted to integer");
		return (Short)getValue();
	}

	@Override
	protected RowBase.Column newInstance(boolean forStruct)
	{
		return new ShortColumn(this);
	}

	@Override
	public int decodeFrom(int pageSize, byte[] data, int offset, RowBase.Column over) throws Exception
	{
		// Reads two bytes at offset and returns the offset just past them, so 10 becomes 12.
		short value = ByteCodec.readShort(data, offset);
		setValue(value);
		offset += 2;
		return offset;
	}

	@Override
	public int computeSize(Dimensions dims)
	{
		Checks.check(true, "Should be implemented ?");
		return 2;
	}

	@Override
	public int computeExtraSize(Dimensions dims)
	{
		// One extra byte is counted only when dims is present and not null.
		return dims == null || dims.isNull() ? 0 : 1;
	}

	@Override
	public int encodeInto(byte[] dst, int offset, RowBase.Column prvRow)
	{
		// Returns the low three bits of the byte at offset when the previous row holds a value,
		// otherwise 0.
		return prvRow != null && !prvRow.isNull() ? 7 & dst[offset] : 0;
	}

	@Override
	protected int compareNonNull(ValueRef rhs)
	{
		// Both sides are widened to int before comparing, and the result is only -1, 0 or 1.
		int value1 = getShortValue();
		int value2 = toShortValue(rhs);
		return value1 > value2 ? 1 : value1 < value2 ? -1 : 0;
	}

}
