/*
 * Returns the tangent of its first argument, read as radians, as a Java double string, e.g. "0"
 * gives "0.0"; extra arguments are ignored.
 */
package SelveVik;

public class TanFunction extends ArrayJoiner implements StringArrayFunction {
	@Override
	public String invoke(String[] args) throws CodedException2 {
		if (args.length < 1) {
			throw FunctionErrorMessages.newException("TAN", "You must set one parameter.", new Object[0]);
		} else {
			double[] d = new double[1];
			if (!MathUtils.tryParseDouble(args[0], d)) {
				MathUtils.failNumberCast("TAN", args[0]);
			}

			return "" + Math.tan(d[0]);
		}
	}
}
