package SelveVik;

/**
 * Range from January 1 of the current year to January 1 of the next year, at midnight.
 */
class ThisYearRange extends AbstractRowSource {

	public ThisYearRange(LiteralContext context) {
		super(context);
	}

	@Override
	public String getName() {
		return "THIS_YEAR";
	}

	@Override
	public NamedValueRef getMinValue() {
		DateTime date = new DateTime();
		DateTime start = new DateTime(date.getYear(), 1, 1, 0, 0, 0);
		return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(start));
	}

	@Override
	public NamedValueRef getMaxValue() {
		DateTime date = new DateTime();
		date.addYears(1);
		DateTime end = new DateTime(date.getYear(), 1, 1, 0, 0, 0);
		return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(end));
	}
}
