package SelveVik;

/**
 * Row source for the range from the first day of last year to the first day
 * of the current year.
 */
class LastYearRange extends AbstractRowSource {

	/**  
	 * Creates a new instance of <code>LastYearRange</code>.
	 */
	public LastYearRange(LiteralContext context) {
		super(context);
	}

	/**
	 * Returns source name.
	 */
	@Override
	public String getName() {
		return "LAST_YEAR";
	}

	/**
	 * Returns minimum value of this row source.
	 */
	@Override
	public NamedValueRef getMinValue() {
		// Start of last year at 00:00:00. Both bounds are taken from the clock on each call, so
		// they move when the year turns.
		DateTime dt = new DateTime();
		dt.addYears(-1);
		DateTime dtLastYear = new DateTime(dt.getYear(), 1, 1, 0, 0, 0);
		String value = cursor.formatDate(dtLastYear);
		return new NamedValueRef(ValueType.DATETIME, value);
	}

	/**
	 * Returns maximum value of this row source.
	 */
	@Override
	public NamedValueRef getMaxValue() {
		DateTime dt = new DateTime();
		// The upper bound is the start of the current year at 00:00:00.
		DateTime dtLastYear = new DateTime(dt.getYear(), 1, 1, 0, 0, 0);
		String value = cursor.formatDate(dtLastYear);
		return new NamedValueRef(ValueType.DATETIME, value);
	}

}
