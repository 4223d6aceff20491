/*
 * Computes the base-10 logarithm of its one argument, returns null for a null argument, and passes
 * the result through toValidNumber.
 */
package SelveVik;

public class Log10SqlFunction extends SqlFunction  {
	public Log10SqlFunction() {
		super("LOG10", 8, 1, 1);
	}

	@Override
	public Object invoke(FunctionCallContext context, Object[] arguments) throws Exception {
		checkArgCount(arguments);
		if (isNullValue(arguments[0]))
			return null;
		double v = calendar.toDouble(arguments[0], 1d);
		return toValidNumber(Math.log10(v));
	}
}
