package SelveVik;

import java.text.DecimalFormat;

/**
 * Rounding function for numbers.
 * 
 */
public class SqlStyleRoundFormatter extends ArrayJoiner implements StringArrayFunction
{
	/**
	 * 
	 * Rounding for floating point numbers.
	 * 
	 * @param str
	 *             Consists of two or three parameters. The first parameter is the value of the double.
	 *             The second parameter (integer) indicates digits number after decimal point.
	 *             The optional third parameter (integer), when not 0, rounds with {@code floorTo}.
	 * @return floating point string.
	 * 
	 */
	@Override
	public String invoke(String[] str) throws CodedException2
	{
		if (str.length < 2)
			throw FunctionErrorMessages.newException("ROUND", "You must set at least two parameters.");
		if (str.length > 3)
			throw FunctionErrorMessages.newException("ROUND", "You can set at most three parameters.");

		// The number of decimals in the input, for example 3 for "1.250", sets the decimals shown
		// in the output.
		int dotIndex = str[0].indexOf('.');
		int precision1 = 0;
		if (dotIndex > -1)
			precision1 = str[0].substring(dotIndex + 1).length();
		
		double[] input = new double[1];
		if(!MathUtils.tryParseDouble(str[0], input))
			MathUtils.failNumberCast("ROUND", str[0]);
		
		int[] precision2 = new int[1];
		if(!MathUtils.tryParseInt(str[1], precision2))
			MathUtils.failIntCast("ROUND", str[1]);

		boolean shouldRoundDown = false;
		if (str.length > 2)
		{
			int[] shouldRound = new int[1];
			if(!MathUtils.tryParseInt(str[2], shouldRound))
				MathUtils.failIntCast("ROUND", str[2]);

			if (shouldRound[0] != 0)
				shouldRoundDown = true;
		}

		// Round to the number of decimal places given in the input.
		input[0] = MathUtils.roundTo(precision1, input[0]);

		if (shouldRoundDown)
			input[0] = MathUtils.floorTo(precision2[0], input[0]);
		else
			input[0] = MathUtils.roundTo(precision2[0], input[0]);

		String format;
		// A zero result keeps its leading "0", since a "#" pattern would drop it.
		format = input[0] == 0 ? "0" : "#";
		// The output pattern follows the decimals of the input, not the requested precision:
		// "1.250" rounded to 1 gives "1.300".
		if (precision1 > 0)
			format += "."
					+ "0".repeat(precision1);

		DecimalFormat resultFormat = new DecimalFormat(format);
		return resultFormat.format(input[0]);
	}
}
