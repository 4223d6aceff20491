/*
 * Pads a string to the width given in the first argument. The first character of an optional
 * second argument sets the padding character, which defaults to a space.
 */
package SelveVik;

public class StringPadFunction extends BaseFunction3 implements StringArrayFunction
{
	@Override
	public String evaluate(String s, String[] args)
			throws
				CodedException2
	{
		if (args.length < 1)
			throw new FunctionException(StringUtil
					.getClassName(this), "You must set at least one parameter.");

		char c = ' ';

		if (args.length > 1)
			c = args[1].charAt(0);

		// Example: width "5" with "*" turns "ab" into "***ab", and "-5" gives "ab***".
		int i = StringUtil.parseInt(args[0], 0);

		int width = Math.abs(i);

		// Strings already at or over the width are returned unchanged and never cut.
		if (s.length() >= width)
			return s;
		else
		{
			int pad = width - s.length();
			String res = "";

			for (int m = 0; m < pad; m++)
			{
				res = res + c;
			
			}

			// a positive width pads on the left, a negative one on the right
			if (i >= 0)
				return res + s;
			else
				return s + res;
		}
	}
}
