/*
 * Implements an ABS function over string arguments: exactly one parameter, parsed as a double,
 * returned as its absolute value in text.
 */
package SelveVik;

public class AbsDoubleFormatter extends ArrayJoiner implements StringArrayFunction {
	@Override
	public String invoke(String[] parameters) throws CodedException2 {
		if (parameters.length != 1) {
			throw FunctionErrorMessages.newException("ABS", "You must set one parameter.", new Object[0]);
		}
		// tryParseDouble writes the parsed number into this one-element array.
		double[] value = new double[1];
		if (!MathUtils.tryParseDouble(parameters[0], value)) {
			MathUtils.failNumberCast("ABS", parameters[0]);
		}
		return "" + Math.abs(value[0]);
	}
}
