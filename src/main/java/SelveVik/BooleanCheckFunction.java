package SelveVik;

/**
 * Returns "true" if both the value and the first parameter are true.
 */
public class BooleanCheckFunction extends BaseFunction3 implements StringArrayFunction
{
	@Override
	public String evaluate(String first, String[] param) throws CodedException2
	{
		if (param.length < 1)
			throw new CodedException2(StringUtil.getClassName(this), "You must provide at least one parameter.");
		return StringUtil.parseBooleanStrict(first, false) && StringUtil.parseBooleanStrict(param[0], false) ? "true" : "false";
	}
}
