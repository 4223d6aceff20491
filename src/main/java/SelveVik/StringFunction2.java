/*
 * Requires exactly one argument and returns the shared static LengthFunction's evaluate result for
 * it, with an empty attribute array.
 */
package SelveVik;

public class StringFunction2 extends ArrayJoiner implements StringArrayFunction
{

	private static final LengthFunction helper = new LengthFunction();

	@Override
	public String invoke(String[] args) throws CodedException2
	{
		if (args.length != 1)
		{
			throw FunctionErrorMessages.newException(StringUtil.getClassName(this),
					"You must set one parameter.", new Object[0]);
		}
		return helper.evaluate(args[0], new String[0]);
	}
}
