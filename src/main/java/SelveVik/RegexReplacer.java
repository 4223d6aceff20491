/*
 * Wraps a Matcher over an input string to replace every match with one replacement string. The
 * constructor and reset rewind the matcher and search for a first match, keeping the result in
 * found, and find moves on and records each match's span. appendAll uses Matcher.appendReplacement
 * for each match, adds the input after the last match end, then rewinds so the object can be
 * reused.
 */
package SelveVik;

import java.util.regex.Matcher;

class RegexReplacer {
	private Matcher matcher = null;
	private int start = 0;
	private int end = 0;
	private int previousEnd = 0;
	private boolean found = false;
	private String input = "";

	public RegexReplacer(String input, Matcher m) {
		this.input = input;
		this.matcher = m;
		reset();
	}

	public boolean isFound() {
		return found;
	}

	public boolean find() {
		boolean value = false;

		if (matcher != null) {
			value = matcher.find();

			if (value) {
				previousEnd = end;
				start = matcher.start();
				end = matcher.end();
			}
		}

		return value;
	}

	public boolean isGroupEmpty(int group) {
		String value = group(group);

		if (value == null || value.length() == 0)
			return true;

		return false;
	}

	public String group(int id) {
		return this.matcher.group(id);
	}

	public void reset() {
		if (matcher != null)
			matcher.reset();

		start = 0;
		end = 0;
		previousEnd = 0;
		// This leaves the matcher on the first match, which the first appendReplacement in
		// appendAll consumes. If no match exists, that call has no match and the Matcher throws
		// IllegalStateException.
		found = find();
	}

	public void appendReplacement(StringBuffer sb, String replace) {
		matcher.appendReplacement(sb, replace);
	}

	public String tail() {
		// end is the end of the last successful find, so this is the text after the final match.
		return input.substring(end);
	}

	public void appendAll(StringBuffer sb, String replace) {
		reset();

		do {
			appendReplacement(sb, replace);
		} while (find());

		sb.append(tail());
		reset();
	}

	public String replaceAll(String replace) {
		StringBuffer sb = new StringBuffer();
		appendAll(sb, replace);
		return sb.toString();
	}
}
