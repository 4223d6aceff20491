package SelveVik;

/**
 * FDWEEK: the Sunday that starts the week of the date; the optional second argument shifts it by
 * that many whole weeks.
 */
public class FdWeekFunction extends SqlFunction {

	public FdWeekFunction() {
		super("FDWEEK", java.sql.Types.DATE, 1, 2);
	}

	@Override
	public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
		checkArgCount(args);

		DateTime dt = toDateValue(context, args[0], DateTime.now());

		// getDayOfWeek counts from Sunday as 0, so going back that many days lands on Sunday.
		dt.addDays(-dt.getDayOfWeek());

		if (args.length >= 2) {
			dt.addDays(7 * calendar.readInt(args[1], 0));
		}

		return new DateTime(dt.getYear(), dt.getMonth(), dt.getDayOfMonth());
	}
}
