package SelveVik;

/**
 * Scalar function that returns the English name of the day of the week.
 */
public class DayNameFunction2 extends BaseFunction3 implements StringArrayFunction
{

	/**
	 * Executes the function using strongly typed parameters.
	 * @param dateString Raw value of the date string.
	 * @param args Extra arguments used during processing.
	 * @return The name of the day of the week.
	 */
	 @Override
	public String evaluate(String dateString, String[] args)
		throws CodedException2
	{
		try
		{
			// CHECK THE ARGUMENT.
			String locale = null;
			if (args != null && args.length > 0)
			{
				locale = args[0];
			}

			// ATTEMPT TO PARSE THE DATE STRING.
			DateTime time = DateTimes.parseInLocale(dateString,
				DateTime.now(), locale);

			// FORMAT THE RESULT.
			int dayId = time.getDayOfWeek() - 1;
			// The shift assumes the day of week counts Monday as 1; a value of 0 becomes Sunday.
			if (dayId < 0) {
				dayId = 6;
			}
			switch (dayId)
			{
				case 0:
					return "Monday";
				case 1:
					return "Tuesday";
				case 2:
					return "Wednesday";
				case 3:
					return "Thursday";
				case 4:
					return "Friday";
				case 5:
					return "Saturday";
				case 6:
					return "Sunday";
				default:
					// Values above 7 reach this default and are rethrown by the outer catch with
					// the same message.
					throw new FunctionException(StringUtil.getClassName(this), 
						"Unknown day of week.");
			}
		}
		catch (Exception e)
		{
			throw new FunctionException(StringUtil.getClassName(this), 
				StringUtil.getMessage(e));
		}
	}
}
