/*
 * SQL UNICODE function: returns the numeric value of the first char of its single argument's
 * string form.
 */
package SelveVik;

public class UnicodeFunction extends SqlFunction {


	public UnicodeFunction() {
		super("UNICODE", 4 , 1, 1);
	}

	@Override
	public Object invoke(FunctionCallContext ctx,  Object[] args) throws Exception {
		this.checkArgCount(args);
		// A null argument gives 0, while an empty string gives null.
		if (isNullValue(args[0])) {
			return 0;
		}
		String c = calendar.asString(args[0], (String) null);
		if (c.isEmpty()) {
			return null;
		}
		return Integer.valueOf((int) c.charAt(0));
	}
}
