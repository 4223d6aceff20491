/*
 * Row source named LAST_N_YEARS: its minimum is January 1 of the year position years back, and its
 * maximum is January 1 of the current year.
 */
package SelveVik;

class LastNYearsRange extends AbstractRowSource
{

	public LastNYearsRange(LiteralContext config)
	{
		super(config);
	}

	@Override
	public String getName()
	{
		return "LAST_N_YEARS";
	}

	@Override
	public NamedValueRef getMinValue()
	{
		DateTime today = new DateTime();

		// With position 3, the year moves back three before January 1 is built.
		today.addYears(-1 * position);

		DateTime firstDayOfYear = new DateTime(today.getYear(), 1, 1, 0, 0, 0);

		return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(firstDayOfYear));
	}

	@Override
	public NamedValueRef getMaxValue()
	{
		DateTime today = new DateTime();
		DateTime lastDayOfYear = new DateTime(today.getYear(), 1, 1, 0, 0, 0);

		return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(lastDayOfYear));
	}
}
