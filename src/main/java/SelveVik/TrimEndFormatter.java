package SelveVik;

public class TrimEndFormatter extends BaseFunction3 implements StringArrayFunction
{
	@Override
	public String evaluate(String value, String[] args) throws CodedException2
	{
		// Removes trailing whitespace only; the arguments are ignored, as in TransformFunction.
		return StringUtil.trimTrailing(value);
	}
}
