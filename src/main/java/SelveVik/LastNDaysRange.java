package SelveVik;

class LastNDaysRange extends AbstractRowSource {

	public LastNDaysRange(LiteralContext config) {
		super(config);
	}

	@Override
	public String getName() {
		return "LAST_N_DAYS";
	}

	/**
	 * Midnight today minus position days, e.g. position 7 gives midnight seven days ago.
	 */
	@Override
	public NamedValueRef getMinValue() {
		DateTime today = new DateTime();
		today.addDays(-1 * this.position);
		DateTime minDate = new DateTime(today.getYear(), today.getMonth(), today.getDayOfMonth(), 0, 0, 0);
		return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(minDate));
	}

	/**
	 * The upper bound is midnight at the start of today.
	 */
	@Override
	public NamedValueRef getMaxValue() {
		DateTime today = new DateTime();
		DateTime maxDate = new DateTime(today.getYear(), today.getMonth(), today.getDayOfMonth(), 0, 0, 0);
		return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(maxDate));
	}
}
