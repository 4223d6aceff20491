/*
 * Returns null for a null first argument or for input that DateTime.parse rejects, so a bad date
 * never raises an error; both arguments are read as strings with empty text as default.
 */
package SelveVik;

/**
 * Parses a string into a date using the given format.
 */
public class StringToDateFunction extends SqlFunction {

	public StringToDateFunction() {
		super("STRTODATE", 93, 2, 2);
	}

	@Override
	public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
		checkArgCount(args);
		if (isNullValue(args[0])) {
			return null;
		}

		String lexeme = calendar.asString(args[0], "");
		String format = calendar.asString(args[1], "");

		try {
			Object dateTime = DateTime.parse(lexeme, format);
			return dateTime;
		} catch (Exception e) {}

		return null;
	}
}
