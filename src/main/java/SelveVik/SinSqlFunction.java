package SelveVik;

public class SinSqlFunction extends SqlFunction {

	public SinSqlFunction() {
		super("SIN", 8, 1, 1);
	}

	@Override
	public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
		checkArgCount(args);
		if (isNullValue(args[0]))
			return null;
		// The argument is converted to double, falling back to 0.0; the result is in radians.
		return Math.sin(this.calendar.toDouble(args[0], 0.0D));
	}
}
