package SelveVik;

/**
 * Returns the 0-based position of the first parameter in the value, searching from the optional
 * second parameter; -1 when it is not found.
 */
public class IndexOfFunction extends BaseFunction3 implements StringArrayFunction
{
	@Override
	public String evaluate(String input, String[] parameters) throws CodedException2
	{
		if (parameters.length < 1)
			throw new FunctionException(StringUtil.getClassName(this), "You must set at least one parameter.");
		int startIndex = 0;
		if (parameters.length > 1)
			startIndex = StringUtil.parseInt(parameters[1], 0);
		return StringUtil.formatInt(input.indexOf(parameters[0], Math.max(startIndex, 0)));
	}
}
