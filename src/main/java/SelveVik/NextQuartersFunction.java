/*
 * Date range whose lower bound is the first day of the next quarter and whose upper bound lies
 * position quarters after that.
 */
package SelveVik;

class NextQuartersFunction extends AbstractRowSource {

	// NEXT_N_QUARTERS ( number)
	public NextQuartersFunction(LiteralContext isRel) {
		super(isRel);
	}

	@Override
	public String getName() {
		return "NEXT_N_QUARTERS";
	}

	@Override
	public NamedValueRef getMinValue() {
		DateTime dt = new DateTime();
		// For month 5, (5-1)%3 is 1, so 2 months are added and the date resets to day 1 of month 7
		// at midnight.
		dt.addMonths(3 - (dt.getMonth() - 1) % 3);
		dt = new DateTime(dt.getYear(), dt.getMonth(), 1, 0, 0, 0);
		return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(dt));
	}

	@Override
	public NamedValueRef getMaxValue() {
		DateTime dt = new DateTime();
		// With position 2 from month 5, 2 + 6 = 8 months are added.
		dt.addMonths(3 - (dt.getMonth() - 1) % 3 + 3 * position);
		dt = new DateTime(dt.getYear(), dt.getMonth(), 1, 0, 0, 0);
		return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(dt));
	}
}
