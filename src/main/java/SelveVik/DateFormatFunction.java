/*
 * Formats a date value as text by walking a percent-escaped pattern and replacing each '%' and the
 * character after it with a part of the date. invoke returns null when the date argument is null,
 * when the pattern is empty, or when the date is neither a DateTime nor a string that
 * DateTime.parse accepts. Otherwise a one-flag loop copies literal characters and passes the
 * character after each '%' to the switch.
 */
package SelveVik;

/**
 * Return date information as a text string. 
 * Implementation of the DATE_FORMAT function. 
 */
public class DateFormatFunction extends SqlFunction {
	public DateFormatFunction() {
		super("DATE_FORMAT", 12, 2, 2);
	}

	/**
	 * Implement the function.
	 * 
	 * @param 0: the date, as a DateTime or a parsable string
	 * @param 1: the format text
	 * @return the formatted text, or null
	 */
	@Override
	public Object invoke(FunctionCallContext ctx, Object[] args) throws Exception {
		checkArgCount(args);
		if (isNullValue(args[0]))
			return null;
		String formatText = calendar.asString(args[1], (String) null);
		if (StringUtil.isEmpty(formatText))
			return null;
		Object value = args[0];
		DateTime date = null;
		if (value instanceof String) {
			// A parse failure is swallowed, so an unparsable string leads to the null return below
			// rather than an error.
			try {
				date = DateTime.parse((String) value);
			} catch (Exception exc) {
			}
		} else if (value instanceof DateTime) {
			date = (DateTime) value;
		}
		if (date == null)
			return null;
		StringBuilder sb = new StringBuilder();
		// True only between a '%' and the character after it; a '%' at the very end of the pattern
		// is dropped, so "ab%" gives "ab".
		boolean isPercent = false;
		for (int n = 0; n < formatText.length(); n++) {
			char ch = formatText.charAt(n);
			// The !isPercent test lets a second '%' fall through to the switch, so "%%" yields a
			// single '%'.
			if (ch == '%' && !isPercent) {
				isPercent = true;
				continue;
			}
			if (isPercent) {
				switch (ch) {
				case 'a':
					sb.append(date.format("ddd"));
					break;
				case 'b':
					sb.append(date.format("MMM"));
					break;
				case 'c':
					sb.append(date.getMonth());
					break;
				// This specifier, like %M, %u, %v and %x below, ends the call with an exception
				// instead of producing text.
				case 'D':
					throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format(
							"The format '{0}' in DATE_FORMAT function is not yet supported.", new Object[] { "%D" }),
							new Object[0]);
				case 'd':
					sb.append(date.format("dd"));
					break;
				case 'e':
					sb.append(date.getDayOfMonth());
					break;
				case 'f':
					// Integer division drops the last three digits: 5,000,000 becomes 5000,
					// printed as "005000".
					sb.append(String.format("%06d", date.getTotalNanos() / 1000));
					break;
				case 'H':
					sb.append(date.format("HH"));
					break;
				case 'h':
					sb.append(date.format("hh"));
					break;
				case 'I':
					sb.append(date.format("hh"));
					break;
				case 'i':
					sb.append(date.format("mm"));
					break;
				case 'j':
					// Padded to three digits, so day 45 prints as "045".
					sb.append(String.format("%03d", date.getDayOfYear()));
					break;
				case 'k':
					sb.append(date.getHour());
					break;
				case 'l':
					sb.append(date.format("h"));
					break;
				case 'M':
					throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format(
							"The format '{0}' in DATE_FORMAT function is not yet supported.", new Object[] { "%M" }),
							new Object[0]);
				case 'm':
					sb.append(date.format("MM"));
					break;
				// Hour 12 counts as PM and hour 0 as AM.
				case 'p':
					if (date.getHour() >= 12)
						sb.append("PM");
					else
						sb.append("AM");
					break;
				case 'r':
					sb.append(date.format("hh:mm:ss a"));
					break;
				case 'S':
					sb.append(date.format("ss"));
					break;
				case 's':
					sb.append(date.format("ss"));
					break;
				case 'T':
					sb.append(date.format("HH:mm:ss"));
					break;
				case 'U':
					// Shifted down by one, so week 1 prints as "00".
					sb.append(String.format("%02d", date.getWeekOfYear() - 1));
					break;
				case 'u':
					throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format(
							"The format '{0}' in DATE_FORMAT function is not yet supported.", new Object[] { "%u" }),
							new Object[0]);
				case 'V':
					sb.append(String.format("%02d", date.getWeekOfYear()));
					break;
				case 'v':
					throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format(
							"The format '{0}' in DATE_FORMAT function is not yet supported.", new Object[] { "%v" }),
							new Object[0]);
				case 'W':
					sb.append(date.format("dddd"));
					break;
				case 'w':
					sb.append(date.getDayOfWeek());
					break;
				case 'X':
					sb.append(String.format("%04d", date.getWeekOfYear()));
					break;
				case 'x':
					throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format(
							"The format '{0}' in DATE_FORMAT function is not yet supported.", new Object[] { "%x" }),
							new Object[0]);
				case 'Y':
					sb.append(date.format("yyyy"));
					break;
				case 'y':
					sb.append(date.format("yy"));
					break;
				case '%':
					sb.append("%");
					break;
				// An unlisted specifier emits its character without the '%', so "%Q" gives "Q".
				default:
					sb.append(ch);
				}
				isPercent = false;
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}
}
