package SelveVik;

/**
 * Returns the first parameter (default "true") when every character of the value is lower case,
 * otherwise the second (default "false"); the counterpart of IsUpperCaseFunction.
 */
public class IsLowerFunction extends BaseFunction3 implements StringArrayFunction
{
	@Override
	public String evaluate(String input, String[] params) throws CodedException2
	{
		String lowerCase = params != null && params.length > 0 ? params[0] : "true";
		String notLowerCase = params != null && params.length > 1 ? params[1] : "false";
		if (StringUtil.isEmpty(input))
			return notLowerCase;
		for (int i = 0; i < input.length(); i++)
		{
			if (!Character.isLowerCase(input.charAt(i)))
				return notLowerCase;
		}
		return lowerCase;
	}
}
