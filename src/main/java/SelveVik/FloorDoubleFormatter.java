/*
 * Implements FLOOR for exactly one argument: the text is parsed as a double, rounded down, passed
 * through toLongValue and returned as text.
 */
package SelveVik;

public class FloorDoubleFormatter extends ArrayJoiner implements StringArrayFunction
{
	@Override
	public String invoke(String[] a_parameters) throws CodedException2
	{
		if (a_parameters.length != 1)
			throw FunctionErrorMessages.newException("FLOOR", "You must set one parameter.");

		double[] v_double = new double[1];
		if (!MathUtils.tryParseDouble(a_parameters[0], v_double))
			MathUtils.failNumberCast("FLOOR", a_parameters[0]);

		return "" + MathUtils.toLongValue(Math.floor(v_double[0]));
	}
}
