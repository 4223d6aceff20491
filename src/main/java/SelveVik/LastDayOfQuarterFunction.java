package SelveVik;

public class LastDayOfQuarterFunction extends SqlFunction {

	public LastDayOfQuarterFunction() {
		super("LDQUARTER", 91, 1, 2);
	}
	
	@Override
	public Object invoke(FunctionCallContext ctx, Object[] args) throws Exception {
		checkArgCount(args);

		// With no usable first argument the current date is the base.
		DateTime dt = toDateValue(ctx, args[0], DateTime.now());

		// The optional second argument shifts by whole quarters, three months each.
		if (args.length >= 2)
			dt.addMonths(calendar.toInt(args[1], 0) * 3);

		// move to the last month of the quarter and return its last day
		dt.addMonths(2 - ((dt.getMonth() - 1) % 3));

		return new DateTime(dt.getYear(), dt.getMonth(), dt.getDaysInMonth());
	}
}
