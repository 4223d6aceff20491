/*
 * SQL function LDWEEK returns the date of the last day of the week for a date, optionally shifted
 * by whole weeks.
 */
package SelveVik;

public class LastDayOfWeekFunction extends SqlFunction {
	public LastDayOfWeekFunction() {
		super("LDWEEK", java.sql.Types.DATE, 1, 2);
	}

	@Override
	public Object invoke(final FunctionCallContext aContext, final Object[] aArgs)
			throws Exception {
		checkArgCount(aArgs);

		DateTime dt = toDateValue(aContext, aArgs[0], DateTime.now());

		// Moves ahead 6 - dayOfWeek days, so day index 2 gains 4 days and lands on index 6.
		dt.addDays(7 - (dt.getDayOfWeek() + 1));

		if (aArgs.length >= 2) {
			dt.addDays(7 * calendar.readInt(aArgs[1], 0));
		}

		return new DateTime(dt.getYear(), dt.getMonth(), dt.getDayOfMonth());
	}
}
