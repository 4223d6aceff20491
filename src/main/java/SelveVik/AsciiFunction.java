package SelveVik;

/**
 * Returns the character code associated with the first character in the argument.
 */
public class AsciiFunction extends ArrayJoiner implements StringArrayFunction
{
	/**
	 * Returns the character code associated with the first character in the argument.
	 *
	 * @param args arguments from the client.
	 * @throws CodedException2 if the client did not specify exactly one argument.
	 */
	@Override
	public String invoke(String[] args) throws CodedException2
	{
		// Exactly one argument is required, even if it is null.
		if (args.length != 1) {
			throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "You must set one parameter.", new Object[0]);
		} else if (args[0] == null || args[0].length() == 0) {
			// A null or empty argument gives "0" rather than an error.
			return "0";
		}
		// Returns the UTF-16 code unit, so a supplementary character yields only its high
		// surrogate.
		return ((int)args[0].charAt(0)) + "";
	}
}
