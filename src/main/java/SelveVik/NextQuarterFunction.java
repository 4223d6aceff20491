package SelveVik;

/**
 * Virtual column giving the range of the next calendar quarter.
 */
class NextQuarterFunction extends AbstractRowSource
{
	/***
	 * Class constructor.
	 * 
	 * @param args
	 *            The arguments for the function
	 */
	public NextQuarterFunction(LiteralContext args)
	{
		super(args);
	}

	/***
	 * Gets the name of the virtual column
	 * 
	 * @return The name of the virtual column
	 */
	@Override
	public String getName()
	{
		return "NEXT_QUARTER";
	}

	/***
	 * Gets the minimum value for the virtual column.
	 * 
	 * @return The minimum value for the virtual column.
	 */
	@Override
	public NamedValueRef getMinValue()
	{
		// Next quarter generates a reference to the first day of the
		// next calendar quarter, ex. 1/1/yyyy, 4/1/yyyy, 7/1/yyyy, 10/1/yyyy
		DateTime now = new DateTime();
		// (month-1)%3 is the month's position within its quarter, so this steps to the next
		// quarter's first month; for example, May (position 1) adds 2 to reach July.
		int monthsToAdd = 3 - ((now.getMonth() - 1) % 3);
		now.addMonths(monthsToAdd);
		// Rebuilding the date drops the day and time so the bound is midnight on the 1st.
		now = new DateTime(now.getYear(), now.getMonth(), 1, 0, 0, 0);

		return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(now));
	}

	/***
	 * Gets the maximum value for the virtual column.
	 * 
	 * @return The maximum value for the virtual column.
	 */
	@Override
	public NamedValueRef getMaxValue()
	{
		// Next quarter generates a reference to the first day of the
		// next calendar quarter plus 3 months, ex. 1/1/yyyy, 4/1/yyyy,
		// 7/1/yyyy, 10/1/yyyy
		DateTime now = new DateTime();
		// Three months past the minimum, giving the end of the next quarter; for example, May adds
		// 5 to reach October 1.
		int monthsToAdd = 6 - ((now.getMonth() - 1) % 3);
		now.addMonths(monthsToAdd);
		now = new DateTime(now.getYear(), now.getMonth(), 1, 0, 0, 0);
		return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(now));
	}
}
