/*
 * Parses a small pattern into include and exclude character ranges and optional length limits.
 * filter then keeps allowed characters and replaces the others with '_' when underscore is itself
 * allowed. It stops once the maximum length is reached. The constructor fills the range lists
 * through addRange, and isAllowed applies them through CharRange.matches.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * Rules for filtering characters from a name. Range-based rules (like [a-z])
 * are specified using Java regex list-style syntax. Rules based on length
 * are specified using the syntax {n,m} where 'n' is the minimum number of
 * characters, 'm' is the maximum number, and one or the other can be omitted.
 *
 */
class CharPattern {
	private List<CharRange> includes;
	private List<CharRange> excludes;
	/**
	 * -1 means the limit is not set.
	 */
	private int minLength = -1;
	private int maxLength = -1;

	public CharPattern( String pattern) throws Exception {
		CharRange range;
		char ch;
		boolean exclude, lookForEnd;
		for( int i = 0; i < pattern.length(); i++) {
			ch = pattern.charAt( i);
			if( '[' == ch) {
				i++;
				ch = pattern.charAt( i);
				exclude = false;
				lookForEnd = false;
				// A leading '^' makes every range in this bracket an exclusion.
				if( ch == '^') {
					exclude = true;
					i++;
				}
				range = null;
				while( i < pattern.length()) {
					ch = pattern.charAt( i);
					if( ch == ']') {
						break;
					}
					else if( ch == '-') {
						// A '-' means the next character closes the open range, so [a-z] gives
						// start 'a' and end 'z'; if no range is open, the character after '-' is
						// dropped.
						lookForEnd = true;
						i++;
						continue;
					}
					if( lookForEnd) {
						if( range != null) {
							range.end = ch;
							// Clearing range means that in [a-c-e] the 'e' after the second '-' is
							// dropped rather than extending the range.
							range = null;
						}
					}
					else {
						range = addRange( exclude);
						range.start = ch;
					}
					lookForEnd = false;
					i++;
				}
			}
			else if( ch == '{') {
				// A length rule such as {3} sets both limits to 3, while {2,5} sets the minimum to
				// 2 and the maximum to 5.
				int pos = pattern.indexOf( '}', i + 1);
				if( pos > i) {
					String lengthPattern = pattern.substring( i + 1, pos);
					String[] parts = StringUtil.split( lengthPattern, false, ',');
					if( parts.length == 1) {
						if( !StringUtil.isEmpty( parts[0])) {
							minLength = StringUtil.parseInt( parts[0], -1);
							maxLength = minLength;
						}
					}
					else if( parts.length == 2) {
						if( !StringUtil.isEmpty( parts[0])) {
							minLength = StringUtil.parseInt( parts[0], -1);
						}
						if( !StringUtil.isEmpty( parts[1])) {
							maxLength = StringUtil.parseInt( parts[1], -1);
						}
					}
				}
			}
		}
	}

	public String filter( String text) {
		StringBuilder value = new StringBuilder();
		char replacement = 0;
		// Rejected characters become '_' only when '_' passes the rules; otherwise they are
		// dropped. With [a-z_], "ab-c" gives "ab_c"; with [a-z], it gives "abc".
		if( isAllowed( '_')) {
			replacement = '_';
		}
		int length = text.length();
		char ch;
		for( int i = 0; i < length; i++) {
			ch = text.charAt( i);
			if( isAllowed( ch)) {
				value.append( ch);
			}
			else if( replacement != 0) {
				value.append( replacement);
			}
			// A negative maximum means there is no length limit
			if( maxLength >= 0 && value.length() >= maxLength) {
				// The check runs after each append, so with {3} the input "abcdef" yields "abc".
				break;
			}
		}
		return value.toString();
	}

	private boolean isAllowed( char ch) {
		// With no include ranges, every character that is not excluded is allowed. Exclusions are
		// checked first and win over includes.
		boolean allowed = (includes != null) ? false : true;
		if( excludes != null) {
			for( CharRange range : excludes) {
				if( range.matches( ch)) {
					return false;
				}
			}
		}
		if( includes != null) {
			for( CharRange range : includes) {
				if( range.matches( ch)) {
					allowed = true;
					break;
				}
			}
		}
		return allowed;
	}

	private CharRange addRange( boolean exclude) {
		CharRange range = new CharRange();
		if( exclude) {
			if( excludes == null) {
				excludes = new ArrayList<CharRange>();
			}
			excludes.add( range);
		}
		else {
			if( includes == null) {
				includes = new ArrayList<CharRange>();
			}
			includes.add( range);
		}
		return range;
	}

	class CharRange {
		public char start = '\0';
		public char end = '\0';

		public CharRange() {
		}

		public boolean matches( char ch) {
			// An end of '\0' marks a single character, so a bracket like [x-] that never gets an
			// end matches only 'x'.
			if( end == '\0') {
				return (ch == start);
			}
			return (ch >= start && ch <= end);
		}
	}
}
