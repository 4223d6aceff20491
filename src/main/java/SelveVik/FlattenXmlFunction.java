/*
 * Forwards the first argument to a shared flattener as its input and the remaining arguments as
 * that flattener's parameter list.
 */
package SelveVik;

/**
 * Invokes the FlattenXml function.
 */
public class FlattenXmlFunction extends ArrayJoiner
	implements StringArrayFunction
{
	private static final XmlFlattener flattener = new XmlFlattener();

	/**
	 * Processes value.
	 * @param args the arguments to evaluate.
	 */
	@Override
	public String invoke(String[] args)
		throws CodedException2
	{
		if (args.length < 2)
		{
			throw FunctionErrorMessages.newException("FLATTENXML",
				"You must set at least two parameters.");
		}

		// For args {x, a, b}, dstArgs becomes {a, b}; fewer than two arguments is rejected above
		// before any copying.
		String[] dstArgs = new String[args.length - 1];

		for (int i = 1; i < args.length; i++)
		{
			dstArgs[i - 1] = args[i];
		}

		return flattener.evaluate(args[0], dstArgs);
	}
}
