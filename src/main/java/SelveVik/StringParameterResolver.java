package SelveVik;

/**
 * Decodes Base64 text to a UTF-8 string; empty input gives "".
 */
public class StringParameterResolver extends BaseFunction3 implements StringArrayFunction
{
	@Override
	public String evaluate(String input, String[] args) throws CodedException2
	{
		if (StringUtil.isEmpty(input))
			return "";
		try
		{
			return StringUtil.decodeBase64String(input);
		}
		catch (IllegalArgumentException e)
		{
			throw new CodedException2(StringUtil.getClassName(this), "The value is not valid Base64: " + StringUtil.getMessage(e));
		}
	}
}
