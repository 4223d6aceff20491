package SelveVik;

public class YearFunction extends BuiltinFunction {

	public YearFunction() {
		super("YEAR", 4, 1, 1);
	}

	@Override
	public Object invoke(EvalContext2 context, Object[] args) throws Exception {
		checkArgCount(args);
		if (isNullValue(args[0])) {
			return null;
		}

		// A value that cannot be converted falls back to a fresh DateValue, whose year is
		// returned.
		DateValue date = converter.toDate(args[0], new DateValue());
		return date.getYear();
	}
}
