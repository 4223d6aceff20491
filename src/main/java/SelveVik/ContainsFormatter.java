package SelveVik;

/**
 * Returns the second parameter (default "true") when the value contains the first parameter,
 * otherwise the third (default "false").
 */
public class ContainsFormatter extends BaseFunction3 implements StringArrayFunction
{
	@Override
	public String evaluate(String value, String[] args) throws CodedException2
	{
		if (args.length < 1)
			throw new FunctionException(StringUtil.getClassName(this), "You must set at least one parameter.");
		String trueValue = args.length > 1 ? args[1] : "true";
		String falseValue = args.length > 2 ? args[2] : "false";
		return value.indexOf(args[0]) >= 0 ? trueValue : falseValue;
	}
}
