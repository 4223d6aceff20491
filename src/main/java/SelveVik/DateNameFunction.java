package SelveVik;

/**
 * DATENAME(datepart, date): the month and weekday parts give their names, every other part the
 * text of its DATEPART number.
 */
public class DateNameFunction extends SqlFunction {
	private final DatePartFunction datePart = new DatePartFunction();
	private final MonthNameFunction monthName = new MonthNameFunction();
	private final DayNameFunction dayName = new DayNameFunction();

	public DateNameFunction() {
		super("DATENAME", 12, 2, 2);
	}

	@Override
	public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
		checkArgCount(args);
		String part = isNullValue(args[0]) ? null : calendar.asString(args[0], (String) null);
		if (part != null && !isNullValue(args[1])) {
			part = part.toLowerCase();
			if (part.equals("month") || part.equals("mm") || part.equals("m")) {
				return monthName.invoke(context, new Object[] { args[1] });
			}
			if (part.equals("weekday") || part.equals("dw")) {
				return dayName.invoke(context, new Object[] { args[1] });
			}
		}
		// DATEPART checks the part and the date and reports their errors.
		Object value = datePart.invoke(context, args);
		return value == null ? null : value.toString();
	}
}
