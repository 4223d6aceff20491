package SelveVik;

/**
 * Range for NEXT_N_YEARS, where position supplies N: from January 1 of next year to January 1 of
 * the year N + 1 years ahead, at midnight.
 */
class NextNYearsRange extends AbstractRowSource {

	public NextNYearsRange(LiteralContext context) {
		super(context);
	}

	@Override
	public String getName() {
		return "NEXT_N_YEARS";
	}

	@Override
	public NamedValueRef getMinValue() {
		DateTime date = new DateTime();
		date.addYears(1);
		DateTime start = new DateTime(date.getYear(), 1, 1, 0, 0, 0);
		return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(start));
	}

	@Override
	public NamedValueRef getMaxValue() {
		DateTime date = new DateTime();
		date.addYears(position + 1);
		DateTime end = new DateTime(date.getYear(), 1, 1, 0, 0, 0);
		return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(end));
	}
}
