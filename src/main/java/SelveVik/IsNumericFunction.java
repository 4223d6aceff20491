/*
 * ISNUMERIC returns 1 when the argument's text is digits, with an optional leading minus and at
 * most one dot, and returns 0 otherwise.
 */
package SelveVik;

public class IsNumericFunction extends SqlFunction {
	public IsNumericFunction() {
		super("ISNUMERIC", 4,
			  1, 1);
	}


	@Override
	public Object invoke(FunctionCallContext ctx, Object[] args) throws Exception {
		checkArgCount(args);
		String b = calendar.asString(args[0], (String)null);
		// Null and empty input return 0.
		if (b == null || b.length() == 0)
			return 0;
		boolean floatPart = false;
		// Example: "-12.5" skips the minus, reads 1, 2, '.' and 5, and returns 1. "1.2.3" returns
		// 0 at the second dot.
		for (int i = b.startsWith("-") ? 1 : 0; i < b.length() ;++i) {
			if (b.charAt(i) == '.') {
				if (floatPart)
					return 0;
				floatPart = true;
			}
			else if (!Character.isDigit(b.charAt(i)))
				return 0;
		}
		return 1;
	}
}
