package SelveVik;

import java.sql.Types;

/**
 * Turns text read for a binary column into bytes, decoding it the way the converter's binary
 * format says.
 */
class BinaryStringTransformer implements ValueTransformer
{
	private final DatabaseValueConverter converter;

	public BinaryStringTransformer(DatabaseValueConverter converter)
	{
		this.converter = converter;
	}

	@Override
	public Object transform(Object value, CacheWriteOptions options) throws Exception
	{
		if (value == null || value instanceof byte[])
			return value;
		return converter.convert(value, Types.VARBINARY, -1);
	}
}
