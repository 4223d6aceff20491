/*
 * REVERSE returns null for a null argument and otherwise the characters of its string form in
 * reverse order.
 */
package SelveVik;

public class ReverseSqlFunction extends SqlFunction {
	public ReverseSqlFunction() {
		super("REVERSE", 12, 1, 1);
	}

	@Override
	public Object invoke(FunctionCallContext context, Object[] params) throws Exception {
		checkArgCount(params);
		if (isNullValue(params[0])) {
			return null;
		}
		String text = calendar.asString(params[0], (String) null);
		return new StringBuffer(text).reverse().toString();
	}
}
