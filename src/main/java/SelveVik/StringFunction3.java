package SelveVik;

/**
 * Returns the resolved absolute path for the given value, or an empty string for empty input.
 */
public class StringFunction3 extends BaseFunction3 implements StringArrayFunction
{
	public StringFunction3()
	{
	}
	
	@Override
	public String evaluate(String array, String args[]) throws CodedException2
	{
		if (StringUtil.isEmpty(array))
			return "";

		return StringUtil.toAbsolutePath(AppDataPaths.resolvePath(array));
	}
}
