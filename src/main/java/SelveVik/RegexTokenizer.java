/*
 * Keeps a Matcher with the start and end of its latest match and the end before that; reset
 * rewinds it and searches once for a first match.
 */
package SelveVik;

import java.util.regex.Matcher;

class RegexTokenizer {
	private Matcher matcher = null;
	private int start = 0;
	private int end = 0;
	private int previousEnd = 0;
	private boolean found = false;
	private String input = "";

	public RegexTokenizer(String input, Matcher matcher) {
		this.input = input;
		this.matcher = matcher;
		reset();
	}

	public boolean hasMatch() {
		return found;
	}

	public boolean find() {
		// This local hides the field, so hasMatch reports only the search made by reset.
		boolean found = false;
		if (matcher != null) {
			found = matcher.find();
			if (found) {
				previousEnd = end;
				start = matcher.start();
				end = matcher.end();
			}
		}
		return found;
	}

	public String group(int groupNumber) {
		return matcher.group(groupNumber);
	}

	public void reset() {
		if (matcher != null) {
			matcher.reset();
		}
		start = 0;
		end = 0;
		previousEnd = 0;
		found = find();
	}
}
