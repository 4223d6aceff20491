package SelveVik;

/**
 * Range from the first day of the current month to the first day of the next month, at midnight.
 */
class ThisMonthRange extends AbstractRowSource {

	public ThisMonthRange(LiteralContext context) {
		super(context);
	}

	@Override
	public String getName() {
		return "THIS_MONTH";
	}

	@Override
	public NamedValueRef getMinValue() {
		DateTime date = new DateTime();
		DateTime start = new DateTime(date.getYear(), date.getMonth(), 1, 0, 0, 0);
		return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(start));
	}

	@Override
	public NamedValueRef getMaxValue() {
		DateTime date = new DateTime();
		date.addMonths(1);
		DateTime end = new DateTime(date.getYear(), date.getMonth(), 1, 0, 0, 0);
		return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(end));
	}
}
