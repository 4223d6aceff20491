/*
 * LEN returns null for a null argument, 0 for empty text, and otherwise the length of the
 * argument's string form.
 */
package SelveVik;

public class LengthSqlFunction extends SqlFunction {
	public LengthSqlFunction() {
		super("LEN", 4, 1, 1);
	}

	@Override
	public Object invoke(FunctionCallContext context, Object[] params) throws Exception {
		checkArgCount(params);
		if (isNullValue(params[0])) {
			return null;
		}
		String text = calendar.asString(params[0], (String) null);
		if (StringUtil.isEmpty(text)) {
			return 0;
		}
		return text.length();
	}
}
