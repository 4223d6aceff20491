/*
 * Implements TOSTRING(value), turning its one argument into text, or an empty string when there
 * are no arguments.
 */
package SelveVik;

public class ToStringFunction extends SqlFunction {

	public ToStringFunction() {
		super("TOSTRING", 12, 1, 1);
	}

	@Override
	public Object invoke(FunctionCallContext context, Object args[]) throws Exception {
		checkArgCount(args);
		if (args != null && args.length > 0)
			return calendar.asString(args[0], "");
		else
			return "";
	}
}
