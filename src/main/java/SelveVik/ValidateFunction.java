/*
 * Reports whether the first argument parses as a date-time, returning "1" or "0"; an optional
 * second argument supplies the format, while no arguments or more than two throw.
 */
package SelveVik;

public class ValidateFunction extends ArrayJoiner implements StringArrayFunction
{
	@Override
	public String invoke(String[] arguments) throws CodedException2
	{
		if (arguments.length < 1)
		{
			throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "At least one parameter is required.");
		}
		else
			if (arguments.length > 2)
			{
				throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "You must set two parameters.");

			}

		String strDateTime = arguments[0];
		String strDateFormat = "";

		if (arguments.length > 1)
		{
			strDateFormat = arguments[1];
		}

		// A null or empty value is treated as invalid without trying to parse it.
		if (strDateTime == null || strDateTime.length() <= 0)
		{
			return "0";
		}

		String returnValue = "0";
		try
		{
			// An empty format falls back to DateTime.parse with no format.
			if (strDateFormat != null && strDateFormat.length() > 0)
			{
				DateTime.parse(strDateTime, strDateFormat);
			}
			else
			{
				DateTime.parse(strDateTime);
			}
			returnValue = "1";
		}
		catch (Exception err)
		{
			returnValue = "0";
		}
		return returnValue;
	}
}
