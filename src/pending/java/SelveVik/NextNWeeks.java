package SelveVik;

class NextNWeeks extends DateFunctionBase {

	public NextNWeeks(ExecutionContext context) {
		super(context);
	}

	@Override
	public String getName() {
		return "NEXT_N_WEEKS";
	}


	@Override
	public ColumnRef getMinValue() {
		ConnectionString cs = new ConnectionString();
		// Steps forward to the first day of the next week: 7 minus the current day of week. For
		// example, day 3 moves forward 4 days.
		cs.addDays(7 - cs.getDayOfWeek());
		// Rebuilt with time fields zeroed so the bound is midnight of that day.
		cs = new ConnectionString(cs.getYear(), cs.getMonth(), cs.getDayOfMonth(), 0, 0, 0);
		return new ColumnRef(ValueType.DATETIME, cursor.getSessionConfig().convertTo(cs));
	}

	@Override
	public ColumnRef getMaxValue() {
		ConnectionString cs = new ConnectionString();
		// The upper bound is position whole weeks past the start of the next week. For example,
		// with position 2 it is 14 days after the minimum.
		cs.addDays(7 - cs.getDayOfWeek() + 7 * position);
		cs = new ConnectionString(cs.getYear(), cs.getMonth(), cs.getDayOfMonth(), 0, 0, 0);
		return new ColumnRef(ValueType.DATETIME, cursor.getSessionConfig().convertTo(cs));
	}
}
