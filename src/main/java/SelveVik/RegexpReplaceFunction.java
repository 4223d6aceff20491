/*
 * SQL REGEXP_REPLACE replaces matches of a pattern in a source string, starting at an optional
 * 1-based position. Occurrence 0 replaces every match, and n replaces only the n-th match while
 * leaving the others as they are. The SQL replacement text is translated into Matcher syntax, and
 * the match-type letters are translated into Pattern flags.
 */
package SelveVik;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexpReplaceFunction extends SqlFunction {
	public RegexpReplaceFunction() {
		super("REGEXP_REPLACE", java.sql.Types.VARCHAR, 2, 6);
	}

	@Override
	public Object invoke(final FunctionCallContext aContext, final Object[] aArgs)
			throws Exception {
		checkArgCount(aArgs);

		String ret;
		String str = calendar.readString(aArgs[0], (String) null);
		str = StringUtil.fromJsonString(str);
		String spec = calendar.readString(aArgs[1], (String) null);

		// An empty source or pattern returns SQL null, not the source.
		if (StringUtil.isEmpty(str) || StringUtil.isEmpty(spec)) {
			return null;
		}

		String target = "";
		int pos = 1;
		int nth = 0;
		int match = 0;
		int argCount = aArgs.length;

		if ((argCount > 2) && !isNullValue(aArgs[2])) {
			String strAppendMent = calendar.readString(aArgs[2], "");
			target = toReplacement(strAppendMent);
		}

		if ((argCount > 3) && !isNullValue(aArgs[3])) {
			pos = calendar.readInt(aArgs[3], 1);
		}

		if ((argCount > 4) && !isNullValue(aArgs[4])) {
			nth = calendar.readInt(aArgs[4], 0);
		}

		if ((argCount > 5) && !isNullValue(aArgs[5])) {
			String strMatch = calendar.readString(aArgs[5], "c");
			match = parseFlags(strMatch);
		}

		StringBuffer buffer = new StringBuffer();

		// pos may equal length + 1: for "abc", pos 4 passes this check, and only the empty
		// remainder is searched.
		if ((pos < 1) || (pos - 1 > str.length())) {
			throw SqlFunctionMessages.newException("Function",
					SqlFunctionMessages
							.message("Position is out of range for the expression."),
					new Object[0]);
		}

		// The text before pos is copied unchanged and matching runs on the rest, so ^ anchors at
		// pos.
		if (pos > 1) {
			buffer.append(str, 0, pos - 1);
			str = str.substring(pos - 1);
		}

		Pattern ptn = Pattern.compile(spec, match);
		Matcher mcr = ptn.matcher(str);

		int i = 0;

		while (mcr.find()) {
			i++;

			if ((nth == 0) || (i == nth)) {
				mcr.appendReplacement(buffer, target);

				// Once the chosen occurrence is replaced the loop stops, and appendTail copies the
				// rest unchanged.
				if (nth > 0) {
					break;
				}
			} else {
				// Quoting the matched text keeps any $ or \ in it from being read as group
				// references.
				mcr.appendReplacement(buffer, Matcher.quoteReplacement(mcr.group()));
			}
		}

		mcr.appendTail(buffer);
		ret = buffer.toString();
		return ret;
	}

	/**
	 * Converts the replacement to Matcher syntax: control characters 1 to 9 and \1 to \9 become $1
	 * to $9, \0 becomes $0, and \r, \n and \t become those characters. A $ is escaped, \\ gives
	 * one literal backslash, and a backslash before any other character keeps it literally
	 * followed by that character; for example x\1 becomes x$1.
	 */
	private String toReplacement(final String replaceStr) {
		if (StringUtil.isEmpty(replaceStr)) {
			return replaceStr;
		}

		StringBuilder h = new StringBuilder();
		int size = replaceStr.length();

		for (int k = 0; k < size; k++) {
			char c = replaceStr.charAt(k);

			if ((c >= 0x01) && (c <= 0x09)) {
				h.append('$').append((char) ('0' + c));
			} else if ((c == '\\') && ((k + 1) < size)) {
				char c1 = replaceStr.charAt(k + 1);
				k++;

				switch (c1) {
				case '\\':
					h.append("\\\\");

					break;

				case 'r':
					h.append('\r');

					break;

				case 'n':
					h.append('\n');

					break;

				case 't':
					h.append('\t');

					break;

				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					h.append('$').append(c1);

					break;

				default:
					h.append("\\\\").append(c1);
				}
			} else if (c == '$') {
				h.append("\\$");
			} else {
				h.append(c);
			}
		}

		return h.toString();
	}

	/**
	 * Each letter adds a flag: x adds COMMENTS, n adds DOTALL, i adds CASE_INSENSITIVE, m adds
	 * MULTILINE and c adds none. So "in" gives CASE_INSENSITIVE | DOTALL, and any other letter
	 * raises an error.
	 */
	private int parseFlags(final String str) throws CodedException2 {
		if (str == null) {
			return 0;
		}

		int flags = 0;

		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);

			switch (c) {
			case 'x':
				flags |= Pattern.COMMENTS;

				break;

			case 'c':
				break;

			case 'n':
				flags |= Pattern.DOTALL;

				break;

			case 'i':
				flags |= Pattern.CASE_INSENSITIVE;

				break;

			case 'm':
				flags |= Pattern.MULTILINE;

				break;

			default:
				throw SqlFunctionMessages
						.newException(
								"Function",
								SqlFunctionMessages
										.format(
												"Invalid match type character: '{0}'. Valid characters are 'c', 'i', 'm', 'n', 'x'.",
												new Object[] { c + "" }),
								new Object[0]);
			}
		}

		return flags;
	}
}
