package SelveVik;

class LastMonthRange extends DateFunctionBase {

	public LastMonthRange(QueryCursor config) {
		super(config);
	}

	@Override
	public String getName() {
		return "LAST_MONTH";
	}

	@Override
	public ColumnRef getMinValue() {
		// Moves back one month and takes its first day at midnight.
		ConnectionString date = new ConnectionString();
		date.addMonths(-1);
		ConnectionString start = new ConnectionString(date.getYear(), date.getMonth(), 1, 0, 0, 0);
		return new ColumnRef(ValueType.DATETIME, this.cursor.getFormatter().format(start));
	}

	@Override
	public ColumnRef getMaxValue() {
		ConnectionString date = new ConnectionString();
		// The upper bound is the first day of the current month at midnight, the end of the range.
		ConnectionString start = new ConnectionString(date.getYear(), date.getMonth(), 1, 0, 0, 0);
		return new ColumnRef(ValueType.DATETIME, this.cursor.getFormatter().format(start));
	}

}
