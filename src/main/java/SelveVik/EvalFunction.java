package SelveVik;

/**
 * This class implements a function that returns the month of a date value.
 */
public class EvalFunction extends BaseFunction3 implements StringArrayFunction
{
	/**
	 * This function parses the input as a date and returns its month.
	 * 
	 * @param input
	 *            - the value to be parsed.
	 * @param args
	 *            - the optional arguments, the first one is passed to the parser.
	 * @return the month as a string.
	 */
	@Override
	public String evaluate(String input, String[] args) throws CodedException2
	{
		// Every parse failure turns into a CodedException2 named after this class.
		try
		{
			// Get the optional argument
			String defaultValue = null;
			// A missing or empty argument list passes null to the parser.
			if (args != null && args.length > 0)
				defaultValue = args[0];

			// Parse the date/time
			DateTime dateTime = DateTimes.parseOrDefault(input, DateTime.now(), defaultValue);

			// Get the month
			return StringUtil.formatInt(dateTime.getMonth());
		}
		catch (Exception ex)
		{
			// Throw a coded error
			throw new CodedException2(StringUtil.getClassName(this), StringUtil.getMessage(ex));
		}
	}
}
