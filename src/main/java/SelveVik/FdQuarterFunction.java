/*
 * FDQUARTER returns the first day of a date's quarter, optionally after shifting the date by a
 * number of quarters.
 */
package SelveVik;

public class FdQuarterFunction extends SqlFunction
{
	public FdQuarterFunction()
	{
		super("FDQUARTER", 91, 1, 2); //$NON-NLS-1$
	}

	@Override
	public Object invoke(FunctionCallContext context, Object[] args) throws Exception
	{
		
		checkArgCount(args);

		DateTime dateTime = toDateValue(context, args[0], DateTime.now());
		
		
		if (args.length >= 2)
		{
			Object quartersToAdd = args[1];
			// Each quarter is three months, and 0 is asInt's default.
			int n = calendar.asInt(quartersToAdd, 0);
			dateTime.addMonths(n * 3);
		}

		// step back to the first month of the quarter
		int quarter = (((dateTime.getMonth() - 1) % 3));
		// Example: August gives (8 - 1) % 3 = 1, so the date moves back one month to July and then
		// day 1.
		dateTime.addMonths(-1 * quarter);
		return new DateTime(dateTime.getYear(), dateTime.getMonth(), 1);
	}
}
