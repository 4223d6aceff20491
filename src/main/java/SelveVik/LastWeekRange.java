/*
 * Yields the LAST_WEEK range as two midnight datetimes counted back from now by the day of week.
 */
package SelveVik;

class LastWeekRange extends AbstractRowSource {
	public LastWeekRange(LiteralContext instruction) {
		super(instruction);
	}

	@Override
	public String getName() {
		return "LAST_WEEK";
	}

	@Override
	public NamedValueRef getMinValue() {
		DateTime dt = new DateTime();
		// If getDayOfWeek returns 3, the minimum is 10 days back and the maximum 3 days back,
		// seven days apart.
		dt.addDays(-1 * (dt.getDayOfWeek() + 7));
		DateTime dt2 = new DateTime(dt.getYear(), dt.getMonth(), dt.getDayOfMonth(), 0, 0, 0);
		return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(dt2));
	}

	@Override
	public NamedValueRef getMaxValue() {
		DateTime dt = new DateTime();
		dt.addDays(-1 * dt.getDayOfWeek());
		DateTime dt2 = new DateTime(dt.getYear(), dt.getMonth(), dt.getDayOfMonth(), 0, 0, 0);
		return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(dt2));
	}
}
