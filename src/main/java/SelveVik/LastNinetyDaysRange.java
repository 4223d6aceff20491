package SelveVik;

/**
 * Range from midnight 90 days ago to midnight today; today itself is not included.
 */
class LastNinetyDaysRange extends AbstractRowSource {

	public LastNinetyDaysRange(LiteralContext context) {
		super(context);
	}

	@Override
	public String getName() {
		return "LAST_90_DAYS";
	}

	@Override
	public NamedValueRef getMinValue() {
		DateTime date = new DateTime();
		date.addDays(-90);
		DateTime start = new DateTime(date.getYear(), date.getMonth(), date.getDayOfMonth(), 0, 0, 0);
		return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(start));
	}

	@Override
	public NamedValueRef getMaxValue() {
		DateTime date = new DateTime();
		DateTime end = new DateTime(date.getYear(), date.getMonth(), date.getDayOfMonth(), 0, 0, 0);
		return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(end));
	}
}
