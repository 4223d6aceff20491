package SelveVik;

public class IsDateFunction extends SqlFunction
{
	public IsDateFunction()
	{
		super("ISDATE", 4, 1, 2);
	}

	@Override
	public Object invoke(FunctionCallContext context, Object args[]) throws Exception
	{
		checkArgCount(args);

		if (isNullValue(args[0]))
			return 0; // NULL is never a date.

		// The string form of the first argument is what gets parsed; a blank result is rejected
		// before any parsing.
		String sdate = calendar.toText(args[0], (String) null);

		String sformat = "";
		if (2 <= args.length)
			sformat = calendar.toText(args[1], (String) null);

		if ((sdate == null) || (sdate.length() <= 0))
			return "0"; // No value is never a date.

		// Any exception from parsing means the text is not a date, so the result is 1 only when
		// parsing completes.
		int result = 0;
		try
		{
			// Try to process the date with a specific or default format.
			if ((sformat != null) && (sformat.length() > 0))
			{
				DateTime.parse(sdate, sformat);
			}
			else
			{
				DateTime.parse(sdate);
			}
			result = 1;
		}
		catch (Exception ex)
		{
			result = 0;
		}

		return result;
	}

}
