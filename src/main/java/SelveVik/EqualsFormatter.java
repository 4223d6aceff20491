package SelveVik;

/**
 * Returns the second parameter (default "true") when the value equals the first parameter,
 * otherwise the third (default "false"); the counterpart of ConditionalFunction.
 */
public class EqualsFormatter extends BaseFunction3 implements StringArrayFunction
{
	@Override
	public String evaluate(String input, String[] parameters) throws CodedException2
	{
		if (parameters.length < 1)
			throw new CodedException2(StringUtil.getClassName(this), "You must set at least one parameter.");
		String trueValue = parameters.length > 1 ? parameters[1] : "true";
		String falseValue = parameters.length > 2 ? parameters[2] : "false";
		return input.equals(parameters[0]) ? trueValue : falseValue;
	}
}
