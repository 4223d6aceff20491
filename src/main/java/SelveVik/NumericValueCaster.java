/*
 * Converts a non-null value into the Java number type that matches the java.sql.Types code given
 * at construction, through a ConvertingValueAccessor. Null passes through unchanged, and codes
 * outside the listed numeric ones throw.
 */
package SelveVik;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * Casts a non-null value to the number type given by a java.sql.Types code.
 */
class NumericValueCaster implements ValueTransformer
{
	private ConvertingValueAccessor converter = new ConvertingValueAccessor();
	private int jdbcType;

	public NumericValueCaster(int jdbcType)
	{
		this.jdbcType = jdbcType;
	}

	@Override
	public Object transform(Object value, CacheWriteOptions format) throws Exception
	{
		if (value == null)
			return null;

		switch (jdbcType)
		{
			// Each accessor call gets a second argument of zero, or null for decimals.
			case Types.TINYINT: return converter.getByte(value, (byte)0);
			case Types.SMALLINT: return converter.getShort(value, (short)0);
			case Types.INTEGER: return converter.readInt(value, 0);
			case Types.BIGINT: return converter.readLong(value, 0L);
			case Types.FLOAT: return converter.getFloat(value, 0f);
			case Types.DOUBLE: return converter.readDouble(value, 0D);
			// NUMERIC and DECIMAL share one case and are read as BigDecimal.
			case Types.NUMERIC:
			case Types.DECIMAL: return converter.readDecimal(value, (BigDecimal)null);
		}

		// Any other code, for example Types.VARCHAR, reaches this throw; the format argument is
		// not read on any path.
		throw new CodedException2("NumericValueCast", "The column type() is not the same as the object type("+value.getClass().getName()+")");
	}
}
