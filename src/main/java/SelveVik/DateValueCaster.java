package SelveVik;

import java.sql.Date;

/**
 * Type coercion for date values.
 */
class DateValueCaster implements ValueTransformer
{
	 @Override
	public Object transform(Object value, CacheWriteOptions options)
	 	throws Exception
	{
		// QUIT IF THE OBJECT IS NULL.
		if (value == null)
		{
			return null;
		}

		// USE THE CONFIGURED FORMAT IF ONE IS SET.
		String mask = "yyyy-MM-dd";
		// An empty configured format falls back to the ISO-like "yyyy-MM-dd".
		if (!StringUtil.isNullOrEmpty(options.tableName))
		{
			mask = options.tableName;
		}

		// CHECK THE OBJECT.
		if (value instanceof Date)
		{
			// Only SQL dates and DateTime values are accepted; anything else throws.
			return new DateTime(((Date)value)).format(
			 	mask, options.nullable);
		}
		else if (value instanceof DateTime)
		{
			return ((DateTime)value).format(
				mask, options.nullable);
		}

		// THROW AN EXCEPTION.
		throw new FunctionException("DateValueCast", "The column type() is not the " +
				"same as the object type(" + value.getClass().getName() + ")");
	}	
}
