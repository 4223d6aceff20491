package SelveVik;

/**
 * Joins the value and the first parameter into one path.
 */
public class PathResolver extends BaseFunction3 implements StringArrayFunction
{
	@Override
	public String evaluate(String value, String[] parameters) throws CodedException2
	{
		if (parameters.length < 1)
			throw new CodedException2(StringUtil.getClassName(this), "You must set one parameter.");
		return StringUtil.combinePath(value, parameters[0]);
	}
}
