package SelveVik;

/**
 * FDMONTH: the first day of the month of the date; the optional second argument shifts it by that
 * many months.
 */
public class FdMonthFunction extends SqlFunction {

	public FdMonthFunction() {
		super("FDMONTH", 91, 1, 2);
	}

	@Override
	public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
		checkArgCount(args);

		// When the argument does not give a date, the current time is used.
		DateTime dt = toDateValue(context, args[0], DateTime.now());

		if (args.length >= 2) {
			dt.addMonths(calendar.toInt(args[1], 0));
		}

		return new DateTime(dt.getYear(), dt.getMonth(), 1);
	}
}
