package SelveVik;

import java.util.Calendar;

public class WeekFunction extends SqlFunction {

	public WeekFunction() {
		super("WEEK", 4, 1, 1);
	}

	@Override
	public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
		checkArgCount(args);
		if (isNullValue(args[0]))
			return null;
		// A value that cannot be converted falls back to a new DateTime.
		DateTime date = this.calendar.toDate(args[0], new DateTime());
		Calendar weekCalendar = Calendar.getInstance();
		// Weeks start on Sunday (1); the result is the locale-dependent Calendar.WEEK_OF_YEAR (3).
		weekCalendar.setFirstDayOfWeek(1);
		weekCalendar.setTime(date.getJavaDate());
		return Integer.valueOf(weekCalendar.get(3));
	}
}
