package SelveVik;

// Month(A)
public class MonthFunction extends SqlFunction {
	public MonthFunction() {
		super("MONTH", 4, 1, 1);
	}
	
	@Override
	public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
		checkArgCount(args);
		
		// if null, return null
		if (isNullValue(args[0])) return null;
		
		// convert first arg to date, if possible
		DateTime date = calendar.toDate(args[0], new DateTime());
		
		// The month comes from the converted DateTime; a fresh DateTime is the fallback when
		// conversion fails.
		return date.getMonth();
	}
}
