/*
 * Turns byte arrays into text prefixed with "0x" through the given converter, passing null through
 * and rejecting any other type with a STMT error naming its class.
 */
package SelveVik;

class BinaryToHexTransformer implements ValueTransformer
{
	private final DatabaseValueConverter converter;

	public BinaryToHexTransformer(DatabaseValueConverter converter)
	{
		this.converter = converter;
	}

	@Override
	public Object transform(Object value, CacheWriteOptions options) throws Exception
	{
		if (value == null)
			return null;

		if (value instanceof byte[])
		{
			try
			{
				return "0x" + converter.toText(value);
			}
			catch (Exception ex)
			{
				throw ErrorBuilder.wrap(
					ex, ErrorCategory.STMT);
			}
		}
		else
			throw ErrorBuilder.create(
	 	ErrorCategory.STMT, "Could not cast the value to string with \"" + value.getClass().getName() + "\".");
	}
}
