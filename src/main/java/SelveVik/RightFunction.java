/*
 * Returns the rightmost N characters of the first parameter, with N parsed from the second
 * parameter.
 */
package SelveVik;

/**
 * Extracts a specific number of characters from the right.
 */
public class RightFunction extends ArrayJoiner implements StringArrayFunction {
	@Override
	public String invoke(String[] param) throws CodedException2 {
		if (param.length != 2)
			throw FunctionErrorMessages.newException("left", "You must set two parameters.");
		if (param[0] == null)
			return null;
		String data = param[0];
		int pos = -1;
		try {
			pos = Integer.parseInt(param[1]);
		} catch (Exception ex) {
		}
		if (pos < 0)
			throw FunctionErrorMessages.newException("right", "You must provide a positive number for the characters to count.");
		// The start index clamps at zero: "abcdef" with 2 gives 4 and so "ef", and with 10 gives 0
		// and so the whole string.
		pos = Math.max(0, data.length() - pos);
		return data.substring(pos, data.length());
	}
}
