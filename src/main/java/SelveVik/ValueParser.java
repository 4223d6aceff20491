/*
 * Lenient string parsers for settings that trim whitespace and report malformed input as
 * rsb:StrFormat errors. For example, " 42 " gives 42 and "Yes" gives true, while an empty string
 * or "maybe" is rejected by both parsers.
 */
package SelveVik;

public class ValueParser {
	// Returns 0 for null; throws on a malformed value
	public static int parseInt(String intValue) throws CodedException2 {
		if (intValue == null) return 0;

		try {
			return Integer.parseInt(intValue.trim());
		} catch (Exception ex) {
			throw new CodedException2("rsb:StrFormat", "Error parsing integer value [" + intValue + "]");
		}
	}

	// Accepts 1/yes/true and 0/no/false; returns false for null
	public static boolean parseBoolean(String boolValue) throws CodedException2 {
		if (boolValue == null) return false;

		String trimmed = boolValue.trim();

		// Words are compared ignoring case, so TRUE and No are accepted.
		if (trimmed.equals("1") || trimmed.toLowerCase().equals("yes") ||
				trimmed.toLowerCase().equals("true")) {
			return true;
		}

		if (trimmed.equals("0") || trimmed.toLowerCase().equals("no") ||
				trimmed.toLowerCase().equals("false")) {
			return false;
		}

		throw new CodedException2("rsb:StrFormat", "Error parsing boolean value [" + trimmed + "]");
	}
}
