/*
 * Supplies a THIS_QUARTER range from the first day of the current quarter to the first day of the
 * next quarter.
 */
package SelveVik;

class ThisQuarterRange extends AbstractRowSource {

	public ThisQuarterRange(LiteralContext config) {
		super(config);
	}

	@Override
	public String getName() {
		return "THIS_QUARTER";
	}
	
	@Override
	public NamedValueRef getMinValue() {
		DateTime date = new DateTime();
		// (month-1)%3 is the month's offset within its quarter; May gives 1, so the date steps
		// back to April.
		date.addMonths(-1 * ((date.getMonth() - 1) % 3));
		DateTime start = new DateTime(date.getYear(), date.getMonth(), 1, 0, 0, 0);
		return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(start));
	}

	@Override
	public NamedValueRef getMaxValue() {
		DateTime date = new DateTime();
		// Adding 3 minus that offset lands on the next quarter's first month; for May, 3-1=2 gives
		// July.
		date.addMonths(3 - (date.getMonth() - 1) % 3);
		DateTime start = new DateTime(date.getYear(), date.getMonth(), 1, 0, 0, 0);
		return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(start));
	}

}
