/*
 * Supplies a LAST_MONTH range whose bounds are the first instant of the previous month and the
 * first instant of the current month.
 */
package SelveVik;

class LastMonthRange extends AbstractRowSource {

	public LastMonthRange(LiteralContext config) {
		super(config);
	}

	@Override
	public String getName() {
		return "LAST_MONTH";
	}

	@Override
	public NamedValueRef getMinValue() {
		DateTime date = new DateTime();
		// For example, in March the minimum is 1 February 00:00 and the maximum is 1 March 00:00.
		date.addMonths(-1);
		DateTime start = new DateTime(date.getYear(), date.getMonth(), 1, 0, 0, 0);
		return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(start));
	}

	@Override
	public NamedValueRef getMaxValue() {
		DateTime date = new DateTime();
		DateTime start = new DateTime(date.getYear(), date.getMonth(), 1, 0, 0, 0);
		return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(start));
	}

}
