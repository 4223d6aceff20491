/*
 * Deletes characters from a string: argument one is the zero-based start, with negatives clamped
 * to 0, and the optional argument two is the count, which defaults to the rest of the string.
 */
package SelveVik;

public class DeleteCharsFunction extends BaseFunction3 implements StringArrayFunction {
	@Override
	public String evaluate(String string, String[] args) throws CodedException2 {
		if (args.length < 1) {
			throw new CodedException2(StringUtil.getClassName(this), "You must set at least one parameter.");
		}
		if (StringUtil.isEmpty(string)) {
			return "";
		}
		int startIndex = Math.max(StringUtil.parseInt(args[0], 0), 0);
		if (startIndex >= string.length()) {
			return string;
		}
		int count = args.length > 1 ? StringUtil.parseInt(args[1], string.length()) : string.length();
		if (count <= 0) {
			return string;
		}
		// With "abcdef", 2 and 3 this gives "ab" + "f" = "abf"; the min stops an oversized count
		// at the end of the string.
		return string.substring(0, startIndex) + string.substring(Math.min(string.length(), startIndex + count),
				string.length());
	}
}
