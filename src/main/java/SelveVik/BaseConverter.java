/*
 * Converts a number written in one base into another. evaluate reads the target base from the
 * first parameter and an optional source base, 10 by default, from the second, parses the value to
 * a long with parseRadix and renders it with toRadixString. Any failure in those two helpers is
 * rethrown as CodedException2 with the same message.
 */
package SelveVik;

import java.util.Stack;

public class BaseConverter extends BaseFunction3 implements StringArrayFunction {
	private static String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz";

	@Override
	public String evaluate(String value, String[] params) throws CodedException2 {
		if (params.length < 1) {
			throw new CodedException2(StringUtil.getClassName(this), "You must set at least one parameter.");
		}
		int targetBase = StringUtil.parseInt(params[0], 0);
		// DIGITS holds two runs of 36 symbols, so half its length is the limit of 36; a first
		// parameter that does not parse becomes 0 and fails here.
		if (targetBase < 2 || targetBase > DIGITS.length() / 2) {
			throw new CodedException2(StringUtil.getClassName(this), "The radix base number must between 2 and 36.");
		}
		int sourceBase = 10;
		if (params.length > 1) {
			sourceBase = StringUtil.parseInt(params[1], 10);
			if (sourceBase < 2 || sourceBase > DIGITS.length() / 2)
				throw new CodedException2(StringUtil.getClassName(this), "The radix base number must between 2 and 36.");
		}
		try {
			long vi = parseRadix(value, sourceBase);
			return toRadixString(vi, targetBase);
		} catch (Exception e) {
			throw new CodedException2(StringUtil.getClassName(this), StringUtil.getMessage(e));
		}
	}

	/**
	 * Converts the positive long to given Radix based String value.
	 */
	private String toRadixString(long value, int targetBase) {
		if (targetBase == 10) {
			return StringUtil.formatLong(value);
		}
		Stack<String> st = new Stack<String>();
		StringBuilder sb = new StringBuilder(0);
		long v2 = value;
		// Each remainder picks a digit, least significant first, and the stack reverses them: 31
		// in base 16 pushes F then 1 and pops to "1F". Zero skips the loop and returns "0".
		while (v2 != 0) {
			int di = (int) (v2 % targetBase);
			st.push(DIGITS.charAt(di) + "");
			v2 /= targetBase;
		}
		while (st.size() > 0) {
			sb.append(st.pop());
		}
		if (sb.length() == 0) {
			return "0";
		}
		return sb.toString();
	}

	/**
	 * Parses the given Radix based String value to a long; the second half of DIGITS lets lower case digits be
	 * accepted too.
	 */
	private long parseRadix(String value, int sourceBase) throws CodedException2 {
		if (sourceBase == 10) {
			return StringUtil.parseLong(value, 0L);
		}
		char[] aa = value.toCharArray();
		int len = aa.length;
		long value2 = 0;
		long pow = 1;
		int halfOffset = DIGITS.length() / 2;
		// Walks from the last character with a growing place value: "1f" in base 16 finds f at
		// index 51, minus 36 gives 15, then 1 times 16, so 31. A character not in DIGITS or not
		// below the base throws, and an empty string gives 0.
		for (int i = len - 1; i >= 0; i--) {
			int val = DIGITS.indexOf(aa[i]);
			if (val >= halfOffset) {
				val -= halfOffset;
			}
			if (val >= 0 && val < sourceBase) {
				value2 += pow * val;
			} else {
				throw new CodedException2(StringUtil.getClassName(this), "Error parsing number [" + value + "].");
			}
			pow *= sourceBase;
		}
		return value2;
	}
}
