package SelveVik;

class ThisQuarterRange extends DateFunctionBase {

	public ThisQuarterRange(QueryCursor config) {
		super(config);
	}

	@Override
	public String getName() {
		return "THIS_QUARTER";
	}
	
	@Override
	public ColumnRef getMinValue() {
		ConnectionString date = new ConnectionString();
		// Moves back to the first month of the quarter: May gives (5-1)%3 = 1, so April.
		date.addMonths(-1 * ((date.getMonth() - 1) % 3));
		ConnectionString start = new ConnectionString(date.getYear(), date.getMonth(), 1, 0, 0, 0);
		return new ColumnRef(ValueType.DATETIME, this.cursor.getFormatter().format(start));
	}

	@Override
	public ColumnRef getMaxValue() {
		ConnectionString date = new ConnectionString();
		// Moves forward to the first month of the next quarter: May gives 3-1 = 2, so July, the
		// end of the range.
		date.addMonths(3 - (date.getMonth() - 1) % 3);
		ConnectionString start = new ConnectionString(date.getYear(), date.getMonth(), 1, 0, 0, 0);
		return new ColumnRef(ValueType.DATETIME, this.cursor.getFormatter().format(start));
	}

}
