/*
 * Requires exactly one argument and hands it to a shared TransformFunction with an empty option
 * array, returning its result unchanged.
 */
package SelveVik;

public class LtrimFormatter extends ArrayJoiner implements StringArrayFunction
{
	private final static TransformFunction delegate = new TransformFunction();

	@Override
	public String invoke (String[] args)
			throws CodedException2
	{
		if (1 != args.length)
			throw FunctionErrorMessages.newException (StringUtil.getClassName (this), "You must set one parameter.", new Object[0]);

		return delegate.evaluate (args[0], new String[] {});
	}
}
