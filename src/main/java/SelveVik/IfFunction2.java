package SelveVik;

/**
 * Returns the second parameter when the name is not empty (or the name itself without one),
 * otherwise the first parameter.
 */
public class IfFunction2 extends BaseFunction3 implements StringArrayFunction
{
	@Override
	public String evaluate(String name, String[] values) throws CodedException2
	{
		String result = "";

		// At least one value is needed; values[0] is the result when name is empty.
		if (values.length < 1)
		{
			throw(new CodedException2(StringUtil.getClassName(this), "You must set one parameter."));
		}

		if (name.length() > 0)
		{
			if (values.length >= 2)
			{
				result = values[1];
			}
			else
			{
				result = name;
			}
		}
		else
		{
			result = values[0];
		}

		return (result);
	}
}
