/*
 * Pads the input to at least |parameters[0]| characters, appending the pad character for a
 * positive count and prepending it for a negative one; the first character of parameters[1], when
 * given, replaces the default space.
 */
package SelveVik;

public class PadFunction extends BaseFunction3 implements StringArrayFunction{

	public PadFunction() {
	}

	@Override
	public String evaluate(String value, String[] parameters) throws CodedException2 {

		if (parameters.length < 1) {
			throw new CodedException2(
				StringUtil.getClassName(this),
				"You must set at least one parameter.");
		}

		char padChar = ' ';
		String result = value;

		if (parameters.length > 1)
			padChar = parameters[1].charAt(0);

		// An unparseable count becomes 0 and leaves the value unchanged; e.g. "ab" with "-5" and
		// "*" gives "***ab", and a longer value is never truncated.
		int padCount = StringUtil.parseInt(parameters[0], 0);
		int positiveCount = Math.abs(padCount);
		if (result.length() < positiveCount) {
			int deltaCnt =  positiveCount - result.length();
			String padString = "";
			for (int i = 0; i < deltaCnt; i++)
				padString += padChar;

			result = padCount >= 0 ? result + padString : padString + result;
		}
		
		return result;
	}
}
