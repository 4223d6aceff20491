package SelveVik;

/**
 * Range for LAST_N_MONTHS, where position supplies N: from the first day of the month N months
 * back to the first day of the current month, at midnight.
 */
class LastNMonthsRange extends AbstractRowSource {

	public LastNMonthsRange(LiteralContext context) {
		super(context);
	}

	@Override
	public String getName() {
		return "LAST_N_MONTHS";
	}

	@Override
	public NamedValueRef getMinValue() {
		DateTime date = new DateTime();
		date.addMonths(-1 * position);
		DateTime start = new DateTime(date.getYear(), date.getMonth(), 1, 0, 0, 0);
		return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(start));
	}

	@Override
	public NamedValueRef getMaxValue() {
		DateTime date = new DateTime();
		DateTime end = new DateTime(date.getYear(), date.getMonth(), 1, 0, 0, 0);
		return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(end));
	}
}
