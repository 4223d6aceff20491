package SelveVik;

/**
 * This class implements a function that checks whether the value consists of digits only.
 */
public class NumericCheckFunction extends BaseFunction3 implements StringArrayFunction
{
	/**
	 * This function returns the true-value if the value consists of digits only.
	 * 
	 * @param input
	 *            - the value to be checked.
	 * @param args
	 *            - the arguments, specify the true-value and false-value.
	 * @return the true-value or the false-value.
	 */
	@Override
	public String evaluate(String input, String[] args) throws CodedException2
	{
		// Get the true and false value
		String trueValue = args != null && args.length > 0 ? args[0] : "true";
		// The caller's words replace "true" and "false"; with one argument only the true word
		// changes.
		String falseValue = args != null && args.length > 1 ? args[1] : "false";

		// See if it is null or empty
		if (StringUtil.isEmpty(input))
			return falseValue;

		// See if it is valid number
		for (int i = 0; i < input.length(); i++)
		{
			// Check the character
			if (!Character.isDigit(input.charAt(i)))
				return falseValue;
		}

		// Return the true value
		return trueValue;
	}
}
