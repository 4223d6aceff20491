package SelveVik;

public class YearFunction extends SqlFunction {

	public YearFunction() {
		super("YEAR", 4, 1, 1);
	}

	@Override
	public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
		checkArgCount(args);
		if (isNullValue(args[0])) {
			return null;
		}

		// A value that cannot be converted falls back to a fresh DateTime (now), whose year is
		// returned.
		DateTime date = calendar.toDate(args[0], new DateTime());
		return date.getYear();
	}
}
