package SelveVik;

public abstract class BaseFunction3 implements StringArrayFunction
{
	/**
	 * Formats the given input string using the formatting options.
	 */
	public abstract String evaluate(String value, String[] options) throws CodedException2;

	/**
	 * Formats a single-valued attribute according to a set of options.
	 */
	public String invokeMerged(String[] formattedValues, String[] formattedOptions)
		throws CodedException2
	{
		try
		{
			// Exactly one value is required; more than one or none is rejected.
			if (formattedValues.length > 1)
			{
				throw new CodedException2(StringUtil.getClassName(this), "This formatter accepts only single valued attributes.");
			}

			if (formattedValues.length < 1)
			{
				throw new CodedException2(StringUtil.getClassName(this), "Attribute value is required.");
			}

			return evaluate(formattedValues[0], formattedOptions);
		}
		catch (Exception ex)
		{
			// Every failure, including the two checks above, is rewrapped with this formatter's
			// class name, so the original exception type is lost.
			throw new CodedException2(StringUtil.getClassName(this), StringUtil.getMessage(ex));
		}
	}
}
