package SelveVik;

import java.sql.Time;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Base for the time kinds parsed here; parseWithOptions may return a TimeOfDay, an OffsetTime or a
 * DaySecondInterval.
 */
public abstract class TimeValue {
	private static ParseOptions defaultParseOptions = new ParseOptions();
	private static FormatOptions defaultFormatOptions = new FormatOptions();

	/**
	 * Shared by all threads and locked on the map itself, unlike the per-thread caches below.
	 */
	private static HashMap patternCache = new HashMap();
	/**
	 * Per-thread map from input string length to the patterns that have parsed a string of that
	 * length.
	 */
	private static ThreadLocal threadCaches = new ThreadLocal();
	/**
	 * A single SimpleDateFormat per thread, reused by getCachedFormat because SimpleDateFormat
	 * cannot be shared between threads.
	 */
	private static ThreadLocal threadFormat = new ThreadLocal();
	private static ThreadLocal threadLocale = new ThreadLocal();

	/**
	 * Tried in order by parseAny, so the first pattern that consumes the whole string wins and an
	 * earlier entry shadows later ones that would also match.
	 */
	protected static final String[] patterns;

	static {
		patterns = new String[] {
			"HH:mm:sszzz",
			"HH:mm:ss ZZZZ", "HH:mm:ss ZZZ", "HH:mm:ss ZZ", "HH:mm:ss Z",
			"HH:mm:ssZZZZ", "HH:mm:ssZZZ", "HH:mm:ssZZ", "HH:mm:ssZ",
			"HH:mm:ss.SSSZZZZ", "HH:mm:ss.SSSZZZ", "HH:mm:ss.SSSZZ",
			"HH:mm:ss.SSSZ", "HH:mm:ss.SSS",
			"HH:mm:ss", "HH:mmZZZZ", "HH:mmZZZ", "HH:mmZZ",
			"HH:mmZ", "HH:mm",
			"hh:mm:ss.SSS a", "hh:mm:ss.SSS a ZZZZ", "hh:mm:ss.SSS a ZZZ",
			"hh:mm:ss.SSS a ZZ", "hh:mm:ss.SSS a Z", "hh:mm:ss a", "hh:mm:ss aZZZZ",
			"hh:mm:ss aZZZ", "hh:mm:ss aZZ", "hh:mm:ss aZ", "hh:mm:ss.SSS a",
			"hh:mm:ss.SSS aZZZZ", "hh:mm:ss.SSS aZZZ", "hh:mm:ss.SSS aZZ",
			"hh:mm:ss.SSS aZ", "HH:mm:ss.SSS a", "HH:mm:ss.SSS aZZZZ",
			"HH:mm:ss.SSS aZZZ", "HH:mm:ss.SSS aZZ", "HH:mm:ss.SSS aZ",
			"HH:mm:ss a", "HH:mm:ss aZZZZ", "HH:mm:ss aZZZ", "HH:mm:ss aZZ",
			"HH:mm:ss aZ", "hh:mm:ss a", "hh:mm:ss aZZZZ", "hh:mm:ss aZZZ",
			"hh:mm:ss aZZ", "hh:mm:ss aZ", "hh:mm:ss.SSS a",
			"hh:mm:ss.SSS aZZZZ", "hh:mm:ss.SSS aZZZ", "hh:mm:ss.SSS aZZ",
			"hh:mm:ss.SSS aZ", "hh:mm:ss a", "hh:mm:ss a ZZZZ",
			"hh:mm:ss a ZZZ", "hh:mm:ss a ZZ", "hh:mm:ss a Z",
			"HH:mm:ss.SSS a", "HH:mm:ss.SSS aZZZZ", "HH:mm:ss.SSS aZZZ",
			"HH:mm:ss.SSS aZZ", "HH:mm:ss.SSS aZ", "HH:mm:ss aZZZZ",
			"HH:mm:ss aZZZ", "HH:mm:ss aZZ", "HH:mm:ss aZ", "hh:mma",
			"hh:mmaZZZZ", "hh:mmaZZZ", "hh:mmaZZ", "hh:mmaZ", "hh:mm a",
			"hh:mm aZZZZ", "hh:mm aZZZ", "hh:mm aZZ", "hh:mm aZ",
			"h:mm a ZZZ", "HH:mm:ssZZZ", "hh:mmaa", "hh:mm:ss a",
			"HH:mm:ss.SSSSSSS ZZZZ",
			"HH:mm:ss.SSSSSS ZZZZ",
			"HH:mm:ss.SSSSS ZZZZ",
			"HH:mm:ss.SSSS ZZZZ",
			"HH:mm:ss.SSS ZZZZ",
			"HH:mm:ss.SS ZZZZ",
			"HH:mm:ss.S ZZZZ",
			"HH:mm:ss.S ZZZ",
			"HH:mm:ss.S ZZ",
			"HH:mm:ss.SSS ZZZ",
			"HH:mm:ss.SSS ZZ",
			"HH:mm ZZZZ",
			"HH:mm ZZZ",
			"HH:mm ZZ",
			"HH:mm Z"
		};
	}

	/**
	 * Prevents a default instance of the TimeValue class from being created.
	 */
	protected TimeValue() {
	}

	/**
	 * Gets the thread cache.
	 *
	 * @return the thread cache
	 */
	private static HashMap getThreadCache() {
		// Each thread gets its own map on first use, so patterns learned on one thread are not
		// seen on another.
		if (threadCaches.get() == null)
			threadCaches.set(new HashMap());
		return (HashMap) threadCaches.get();
	}

	/**
	 * Creates a new instance of the ParseOptions class.
	 *
	 * @return The newly created ParseOptions object.
	 */
	public static ParseOptions newParseOptions() {
		return new ParseOptions();
	}

	/**
	 * Creates a new instance of the FormatOptions class.
	 *
	 * @return The newly created FormatOptions object.
	 */
	public static FormatOptions newFormatOptions() {
		return new FormatOptions();
	}

	/**
	 * Creates a new TimeValue from the specified hour minute second and
	 * millisecond values.
	 *
	 * @param hour The hour of the new time value.
	 * @param minute The minute of the new time value.
	 * @param second The second of the new time value.
	 * @param millisecond The millisecond of the new time value.
	 * (1 thousandth of a second.)
	 * @return The newly created TimeValue.
	 */
	public static TimeValue fromHmsMillis(int hour, int minute, int second, int millisecond) {
		// Scales milliseconds to nanoseconds, e.g. 250 ms becomes 250000000; a value above 2147
		// overflows int.
		return new TimeOfDay(0, hour, minute, second, millisecond * 1000000);
	}

	/**
	 * Creates a new TimeValue from the specified hour minute second and
	 * nanosecond values.
	 *
	 * @param hour The hour of the new time value.
	 * @param minute The minute of the new time value.
	 * @param second The second of the new time value.
	 * @param nanosecond The nanosecond of the new time value.
	 * (1 billionth of a second.)
	 * @return The newly created TimeValue.
	 */
	public static TimeValue fromHmsNanos(int hour, int minute, int second, int nanosecond) {
		return new TimeOfDay(0, hour, minute, second, nanosecond);
	}

	/**
	 * Creates a new TimeValue from a JDBC Time value.
	 *
	 * @param time The java.sql.Time value to use.
	 * @return The newly created TimeValue.
	 */
	public static TimeValue fromTime(Time time) {
		// Adds the raw offset of the default zone to the epoch milliseconds; daylight saving is
		// not included.
		return new TimeOfDay(time.getTime() + TimeZone.getDefault().getRawOffset());
	}

	/**
	 * Converts the specified custom time pattern to a Java SimpleDateFormat
	 * compatible pattern; quoted text is left unchanged.
	 *
	 * @param pattern The pattern to convert.
	 * @return The modified pattern.
	 */
	private static String toJavaPattern(String pattern) {
		// Null or empty patterns are returned as given and are not cached.
		if (StringUtil.isEmpty(pattern))
			return pattern;

		synchronized (patternCache) {
			if (patternCache.containsKey(pattern))
				return (String) patternCache.get(pattern);
		}

		StringBuffer output = new StringBuffer();
		int last = 0, offset = -1, index = 0;
		boolean outsideText = true;
		// Walks the pattern one quote at a time, alternating between unquoted text, which is
		// rewritten, and quoted text, which is copied as is. The quote that ends a segment starts
		// the next one, so every quote is kept in the output.
		do {
			offset = pattern.indexOf("'", offset + 1);
			last = offset;
			if (outsideText) {
				if (last == -1)
					last = pattern.length();
				// Order matters: Z becomes ZZZ before z becomes Z, so "z" ends as "Z" and "Z" ends
				// as "ZZZ". f and F become S and t becomes a.
				String text = pattern.substring(index, last).replaceAll("f", "S").replaceAll("F", "S").replaceAll("Z", "ZZZ").replaceAll("z", "Z").replaceAll("t", "a");
				output.append(text);
				outsideText = false;
			} else {
				output.append(pattern.substring(index, last));
				outsideText = true;
			}
			index = offset;
		}
		while (offset > -1);

		synchronized (patternCache) {
			patternCache.put(pattern, output.toString());
		}
		return output.toString();
	}

	/**
	 * Parses a time value from the specified string using the specified patterns.
	 *
	 * @param value The string value to parse.
	 * @param formats An array of patterns to use when parsing.
	 * @param toJava If true then the patterns are converted to Java compatible format.
	 * @param oracle Not used when parsing.
	 * @return The parsed TimeValue object.
	 * @throws CodedException2 Thrown if any errors occur during the parsing operation.
	 */
    public static TimeValue parseWithPatterns(String value, String[] formats, boolean toJava, boolean oracle, Locale locale) throws CodedException2 {
        // Length of the input, used as the key that matches cached patterns to later strings of
        // the same length.
        int key = value.length();
        TimeValue time = null;
        if (formats != null) {
            for (int i = 0; i < formats.length; i++) {
                try {
                    String pattern = formats[i];
                    if (toJava)
                        pattern = toJavaPattern(pattern);

                    SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
                    ParsePosition position = new ParsePosition(0);
                    DateTime date = new DateTime(format.parse(value, position));
                    // A pattern counts only when it consumed the whole string; a prefix match is
                    // rejected.
                    if (value.length() == position.getIndex()) {
                        time = TimeValue.fromHmsMillis(date.getHour(), date.getMinute(), date.getSecond(), date.getMillisecond());
                        cachePattern(key, pattern);
                        break;
                    }
                }
                catch (Exception e) {
                    // Any failure, including a parse that returns null, moves on to the next
                    // pattern.
                    time = null;
                }
            }
        }

        // If no pattern matched, or formats is null, falls back to the full search in parseAny.
        if (time == null)
            return parseAny(value, locale);
        else
            return time;
    }

	/**
	 * Parses a Time value from the specified time string, the string can be in
	 * almost any common time format.
	 *
	 * @param value The string value to parse.
	 * @return The parsed TimeValue.
	 * @throws CodedException2 Thrown if any errors occur during the parsing operation.
	 */
    public static TimeValue parseAny(String value, Locale locale) throws CodedException2 {
        if (StringUtil.isEmpty(value))
            throw new ClientException("The time value is null or empty");

        int key = value.length();
        TimeValue time = null;

        HashMap cache = getThreadCache();
        // Patterns that already worked for a string of this length are tried first.
        if (cache.containsKey(key)) {
            Vector formats = (Vector) cache.get(key);
            if (formats != null) {
                for (int i = 0; i < formats.size(); i++) {
                    String pattern = (String) formats.get(i);
                    try {
                        time = parseWithPattern(value, pattern, false, locale);
                        return time;
                    }
                    catch (Exception e) {
                        time = null;
                    }
                }
            }
        }

        ParsePosition position = new ParsePosition(0);

        // The locale short time format is tried, but a success here only caches the pattern; time
        // is reset when the built-in list below is tried.
        try {
            DateFormat format = getTimeFormat(locale);
            DateTime date = new DateTime(format.parse(value, position));
            if (value.length() == position.getIndex()) {
                time = TimeValue.fromHmsMillis(date.getHour(), date.getMinute(), date.getSecond(), date.getMillisecond());
                cachePattern(key, ((SimpleDateFormat) format).toPattern());
            }
        }
        catch (Exception e) {
            time = null;
        }

        // The first built-in pattern that parses the whole string returns, which also caches it
        // for this length.
        for (int i = 0; i < patterns.length; i++) {
            try {
                time = parseWithPattern(value, patterns[i], false, locale);
                return time;
            } 
            catch (Exception e) {
                time = null;
            }
        }

        // Runs through DateFormat styles FULL to SHORT, which in Java are 0 to 3, as a last
        // resort, tried here in the order SHORT first. Exceptions here are not caught.
        for (int i = 3; i >= 0; i--) {
            DateFormat format = DateFormat.getTimeInstance(i, locale);
            format.setLenient(false);
            position.setIndex(0);

            DateTime date = new DateTime(format.parse(value, position));
            if (value.length() == position.getIndex()) {
                time = TimeValue.fromHmsMillis(date.getHour(), date.getMinute(), date.getSecond(), date.getMillisecond());
                cachePattern(key, ((SimpleDateFormat) format).toPattern());
                return time;
            }
            time = null;
        }

        if (time == null)
            throw new ClientException("Error parsing Time value [" + value + "].");
        else
            return time;
    }

	/**
	 * Parses a Time value from a pattern, supports both custom style and Java style
	 * specifiers.
	 *
	 * @param value The time string to parse.
	 * @param pattern The pattern used to parse the string value.
	 * @param toJava Indicates if the pattern needs to be converted to Java syntax.
	 * @return The parsed TimeValue.
	 * @throws CodedException2 Thrown if any errors occur during the parsing operation.
	 */
    public static TimeValue parseWithPattern(String value, String pattern, boolean toJava, Locale locale) throws CodedException2 {
        int key = value.length();
        TimeValue time = null;
        if (toJava)
            pattern = toJavaPattern(pattern);

        // Reuses the format cached for this thread, so the returned object changes on the next
        // call on the same thread.
        SimpleDateFormat format = getCachedFormat(pattern, locale);
        ParsePosition position = new ParsePosition(0);

        DateTime date = new DateTime(format.parse(value, position));
        if (value.length() == position.getIndex()) {
            time = TimeValue.fromHmsMillis(date.getHour(), date.getMinute(), date.getSecond(), date.getMillisecond());
            cachePattern(key, pattern);
            return time;
        } 

        throw new ClientException("Error parsing Time value [" + value + "].");
    }

	/**
	 * Parses a Time value from a string value using the default parse options.
	 *
	 * @param value The time string to parse.
	 * @return The parsed TimeValue.
	 * @throws CodedException2 Thrown if any errors occur during the parsing operation.
	 */
	public static TimeValue parse(String value)
		throws CodedException2 {
		return parseWithOptions(value, defaultParseOptions);
	}

	/**
	 * Parses a Time value from a string value using the specified options.
	 *
	 * @param value The string value to parse.
	 * @param options Time parsing options.
	 * @return The parsed TimeValue.
	 * @throws CodedException2 If an invalid numeric input is encountered.
	 */
	public static TimeValue parseWithOptions(String value, ParseOptions options)
		throws CodedException2 {
		// Hand-written parser for forms such as "[+|-]d.hh:mm:ss.fff",
		// "hh:mm[:ss[.f]][am|pm][+hh[:mm]|Z]".
		TimeOfDay time;
		int day = 0, hour = 0;
		int minute = 0, second = 0;
		int fraction = 0, fractionDigits = 0;
		int mod = 0;

		short offsetSeconds = 0;
		int fields = 0;
		ParseState state = new ParseState(0, 0);

		// When enabled for kinds 0 and 2, skips any text before the digits that lead the first
		// colon.
		if (options.skipLeadingColon && (options.kind == 0 || options.kind == 2))
			seekTimeStart(value, state);

		char delimiter = nextChar(value, state);
		boolean negative = false;
		// An optional sign may lead; it only marks a DaySecondInterval as negative.
		if (delimiter == '-')
			negative = true;
		else if (delimiter != '+' && delimiter != 0)
			throw parseError(value);

		int val = parseDigits(value, state);
		delimiter = nextChar(value, state);

		// After the first number, a dot means it was a day count and a colon means it was the
		// hour; anything else is an error.
		if (delimiter == '.') {
			day = val;
			fields |= 1;
			state.state = 2;
		} else if (delimiter == ':') {
			hour = val;
			fields |= 2;
			state.state = 4;
		} else
			throw parseError(value);

		// State values are bit flags: 2 hour, 4 minute, 8 second, 16 fraction, 32 offset, 64
		// am/pm, 65536 done. The same bits collect in fields to record which parts were seen.
		while (state.state != 65536) {
			switch (state.state) {
				case 2:
					hour = parseDigits(value, state);
					fields |= 2;
					delimiter = nextChar(value, state);
					if (delimiter == '.')
						state.state = 16;
					else if (delimiter == ':')
						state.state = 4;
					else if (delimiter != 0)
						throw parseError(value);
					break;
				case 4:
					minute = parseDigits(value, state);
					fields |= 4;
					delimiter = nextChar(value, state);
					if (delimiter == '.')
						state.state = 16;
					else if (delimiter == ':')
						state.state = 8;
					else if (delimiter == '+' || delimiter == '-' || delimiter == 'z' || delimiter == 'Z')
						state.state = 32;
					else if (delimiter == 'a' || delimiter == 'A' || delimiter == 'p' || delimiter == 'P')
						state.state = 64;
					else if (delimiter != 0)
						throw parseError(value);
					break;
				case 8:
					second = parseDigits(value, state);
					fields |= 8;
					delimiter = nextChar(value, state);
					if (delimiter == '.')
						state.state = 16;
					else if (delimiter == '+' || delimiter == '-' || delimiter == 'z' || delimiter == 'Z')
						state.state = 32;
					else if (delimiter == 'a' || delimiter == 'A' || delimiter == 'p' || delimiter == 'P')
						state.state = 64;
					else if (delimiter != 0)
						throw parseError(value);
					break;
				case 16:
					fraction = parseDigits(value, state);
					// Keeps the digit count so scaleFraction can turn "5" into 500000000 ns and
					// "123" into 123000000 ns.
					fractionDigits = state.digitCount;
					fields |= 16;
					delimiter = nextChar(value, state);
					if (delimiter == '.')
						state.state = 32;
					else if (delimiter == '+' || delimiter == '-' || delimiter == 'z' || delimiter == 'Z')
						state.state = 32;
					else if (delimiter == 'a' || delimiter == 'A' || delimiter == 'p' || delimiter == 'P')
						state.state = 64;
					else if (delimiter != 0)
						throw parseError(value);
					break;
				case 32:
					int offsetHour = 0;
					boolean offsetNegative = false;
					if (delimiter == '-') {
						offsetNegative = true;
						delimiter = '+';
					}

					if (delimiter == '+') {
						offsetHour = parseDigits(value, state);
						int offsetDigits = state.digitCount;
						delimiter = nextChar(value, state);
						if (delimiter == ':')
							offsetSeconds = (short) ((offsetHour * 100) + parseDigits(value, state));
						else
							offsetSeconds = (short) (offsetDigits > 2 ? offsetHour : offsetHour * 100);

						if (offsetNegative)
							offsetSeconds = (short) -offsetSeconds;
						fields |= 32;
						state.state = 65536;
					} else if (delimiter == 'z' || delimiter == 'Z') {
						offsetSeconds = 0;
						fields |= 32;
						state.state = 65536;
					} else
						throw parseError(value);
					break;
				case 64:
					char amPm = delimiter;
					delimiter = nextChar(value, state);
					// Only "pm" sets the 12-hour shift; "am" turns hour 12 into 0, and a lone "a"
					// or "p" leaves the hour as it is.
					if ((delimiter == 'm' || delimiter == 'M') && (amPm == 'p' || amPm == 'P'))
						mod = 12;
					else if ((delimiter == 'm' || delimiter == 'M') && hour == 12)
						hour = 0;
					delimiter = nextChar(value, state);
					if (delimiter == '+' || delimiter == '-')
						state.state = 32;
					else if (state.state == 64)
						throw parseError(value);
					break;
			}
		}
		// Only spaces may follow the parsed value.
		requireSpaces(value, state);

		// Kind 1, or kind 0 with a day part, gives an interval; am/pm is ignored there.
		if ((options.kind == 0 && ((fields & 1) != 0)) || options.kind == 1) {
			int frac = (int) scaleFraction((long) fraction, fractionDigits, 9);
			return new DaySecondInterval(negative, day, hour, minute, second, frac);
		} else if ((fields & 32) == 0 || options.noOffset) {
			// In this branch the hour with the PM shift applied ends up in mod, and mod is then
			// passed as the hour.
			mod = applyPm(hour, mod);
			int frac = (int) scaleFraction((long) fraction, fractionDigits, 9);
			time = new TimeOfDay(day, mod, minute, second, frac);
		} else {
			hour = applyPm(hour, mod);
			int frac = (int) scaleFraction((long) fraction, fractionDigits, 9);
			return new OffsetTime(hour, minute, second, frac, offsetSeconds);
		}
		return time;
	}

	/**
	 * Gets a preferred time format for a specific locale.
	 *
	 * @return A SimpleDateFormat object for the locale.
	 */
	private static SimpleDateFormat getTimeFormat(Locale locale) {
		// Strict parsing, so out-of-range fields are rejected.
		SimpleDateFormat format = (SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.SHORT, locale);
		format.setLenient(false);
		return format;
	}

	/**
	 * Gets a Java SimpleDateFormat from the thread cache using the specified
	 * pattern and locale. This uses a thread local cache for the newly created
	 * format to boost efficiency of formatting operations.
	 *
	 * @param pattern The SimpleDateFormat pattern to cache.
	 * @param locale The locale to use if a new format has to be created.
	 * @return A Java SimpleDateFormat object created from the pattern or cache.
	 */
	private static SimpleDateFormat getCachedFormat(String pattern, Locale locale) {
		SimpleDateFormat format = (SimpleDateFormat) threadFormat.get();
		Locale defaultLocale = (Locale) threadLocale.get();
		// A new format is built when this thread has none or when the locale differs from the one
		// the cached format was built with.
		if (format == null || !defaultLocale.equals(locale)) {
			format = (SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.SHORT, locale);
			format.setLenient(false);
			threadFormat.set(format);
			threadLocale.set(locale);
		}

		// The time zone is reset on every call because the same object is reused across calls on
		// this thread.
		format.setTimeZone(TimeZone.getDefault());
		String test = format.toPattern();
		if (!(test.equals(pattern)))
			format.applyPattern(pattern);
		return format;
	}

	/**
	 * Adds a pattern to the thread cache so that it can be used again later to
	 * parse a string of the same length.
	 *
	 * @param length The length of the string value that is being parsed.
	 * @param pattern The pattern to cache for later use.
	 */
	private static void cachePattern(int length, String pattern) {
		Vector formats;
		HashMap cache = getThreadCache();
		// Each length keeps a list of distinct patterns in the order they first matched.
		if (!cache.containsKey(length)) {
			formats = new Vector();
			formats.add(pattern);
			cache.put(length, formats);
		} else {
			formats = (Vector) cache.get(length);
			if (!formats.contains(pattern))
				formats.add(pattern);
		}
	}

	/**
	 * Gets the hour portion of the time.
	 *
	 * @return The hour component.
	 */
	public int getHour() {
		// The base class always returns zero for the getters below; subclasses are expected to
		// supply the values.
		return 0;
 	}

	/**
	 * Gets the minute portion of the time.
	 *
	 * @return The minute component.
	 */
	public int getMinute() {
		return 0;
	}

	/**
	 * Gets the second portion of the time.
	 *
	 * @return The second component.
	 */
	public int getSecond() {
		return 0;
	}

	/**
	 * Gets the fraction of the second.
	 *
	 * @return The fractional part of the second.
	 */
	public int getFraction() {
		return 0;
	}

	/**
	 * Gets the nanoseconds of the time.
	 *
	 * @return The nanoseconds held with the time.
	 */
	public long getNanos() {
		return 0L;
	}

	/**
	 * Converts the current TimeValue object to a java.sql.Time object.
	 *
	 * @return The equivalent java.sql.Time value.
	 */
	public Time toTime() {
		return null;
	}

	// Setters
	/**
	 * Sets the hour portion of the time value.
	 *
	 * @param hour The new hour component.
	 */
	public abstract void setHour(int hour);

	/**
	 * Sets the minute portion of the time value.
	 *
	 * @param minute The new minute component.
	 */
	public abstract void setMinute(int minute);

	/**
	 * Sets the second portion of the time value.
	 *
	 * @param second The new second component.
	 */
	public abstract void setSecond(int second);

	/**
	 * Sets the fraction of the time value.
	 *
	 * @param fraction The new fraction component.
	 */
	public abstract void setFraction(int fraction);

	/**
	 * Creates a copy of the current TimeValue object and returns it.
	 *
	 * @return The new instance of the TimeValue.
	 */
	public abstract TimeValue copy();

	/**
	 * Generates a string representation of the TimeValue object using the
	 * default format options.
	 *
	 * @return A string representation of the TimeValue object.
	 */
	@Override
	public String toString() {
		return formatWith(defaultFormatOptions);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
  	}

	/**
	 * Compares two time values and returns the relationship between them.
	 *
	 * @param right The time value to compare against.
	 * @return The relation of the left and right values.
	 */
	public int compareTo(TimeValue right) {
		// Throws NullPointerException when toTime returns null, which is what the base class does.
		return (this.toTime()).compareTo(right.toTime());
	}

	/**
	 * Formats the Time value using the specified pattern, if the pattern is
	 * null or empty then toString() is used.
	 *
	 * @param pattern The string pattern to use.
	 * @return The formatted Time value from the pattern.
	 */
	public String format(String pattern) {
		if (StringUtil.isEmpty(pattern))
			return this.toString();
		else {
			FormatOptions options = TimeValue.newFormatOptions();
			options.pattern = pattern;
			return this.formatWith(options);
		}
	}

	public String formatWith(FormatOptions options) {
		return null;
	}

	// Utility methods

	/**
	 * Formats the fraction of the second using at least the number of decimal
	 * places indicated by the input.
	 *
	 * @param builder The string builder to append to.
	 * @param fraction The fraction value to append to the string builder.
	 */
    protected static void appendFraction(StringBuilder builder, int fraction) {
        // Zero and negative fractions add nothing. The value is in nanoseconds and is printed zero
        // padded to nine digits, then trimmed to millis or micros when it divides evenly.
        if (fraction > 0) {
            builder.append(".");

            int point = 0, value = 1;
            // Counts the digits, e.g. 5000000 has 7 digits, so 2 leading zeros are added.
            while (fraction >= value && point <= 9) {
                point++;
                value *= 10;
            }

            for (int i = point; i < 9; i++)
                builder.append('0');

            // Trims trailing zeros at milli and micro boundaries, e.g. 5000000 ends as ".005",
            // 120000 as ".000120".
            if (fraction % 1000000 == 0)
                builder.append(fraction / 1000000);
            else if (fraction % 1000 == 0)
                builder.append(fraction / 1000);
            else
                builder.append(fraction);
        }
    }

	/**
	 * Adds the specified number of hours to the input number of seconds.
	 *
	 * @param seconds The value of seconds to change.
	 * @param hours The hours to add to the seconds value.
	 * @return The new number of seconds.
	 */
	protected static int addHours(int seconds, int hours) {
		// Wraps to a 0..86399 range, e.g. 3600 seconds plus -2 hours gives 79200. The product
		// hours*3600 can overflow int for large hours.
		int x = (seconds + (hours * 3600)) % 86400;
        return x + (x < 0 ? 86400 : 0);
 	}

	/**
	 * Adds the specified number of minutes to the input number of seconds.
	 *
	 * @param seconds The value of seconds to change.
	 * @param minutes The minutes to add to the seconds value.
	 * @return The new number of seconds.
	 */
	protected static int addMinutes(int seconds, int minutes) {
		int x = (seconds + (minutes * 60)) % 86400;
        return x + (x < 0 ? 86400 : 0);
	}

	/**
	 * Adds the specified number of seconds to the input number of seconds.
	 *
	 * @param seconds The value of seconds to change.
	 * @param add The seconds to add to the seconds value.
	 * @return The new number of seconds.
	 */
	protected static int addSeconds(int seconds, int add) {
		int x = (seconds + add) % 86400;
        return x + (x < 0 ? 86400 : 0);
	}

	/**
	 * Adds the specified number of nanoseconds and milliseconds to the input
	 * number of seconds.
	 *
	 * @param seconds The value of seconds to change.
	 * @param fraction The nanoseconds to add to the seconds value.
	 * @param factor The milliseconds to add to the seconds value.
	 * @return The new number of seconds and the equivalent number of
	 * nanoseconds in the form x:y in the two-element array.
	 */
    protected static int[] splitSecondsNanos(int seconds, int fraction, int factor) {
        // factor is in milliseconds; ticks is the total in nanoseconds.
        long ticks = ((long) (fraction) + ((long) factor * (1000000L)));
        if (ticks >= 0) {
            int nanos = (int) (ticks % 1000000000);
            int sec = addSeconds(seconds, (int) (ticks / 1000000000));
            return new int[] {sec, nanos};
        } else {
            // A negative remainder borrows one second, e.g. -1 ns gives seconds-1 and 999999999
            // ns.
            int temp = (int) (ticks % 1000000000);
            int nanos = (temp < 0) ? 1000000000 : 0;
            int sec = addSeconds(seconds, (int) ((ticks / 1000000000) + ((temp < 0) ? -1 : 0)));
            return new int[] {sec, nanos + temp};
        }
    }

	private static void requireSpaces(String value, ParseState state) throws CodedException2 {
		int length = value.length();

		while (state.index < length) {
			char ch = value.charAt(state.index);
			if (ch != ' ')
				throw parseError(value);

			state.index++;
		}
	}

	private static void skipSpaces(String value, ParseState state) {
		int length = value.length();
		while (state.index < length && value.charAt(state.index) == ' ')
			state.index++;
	}


	private static void seekTimeStart(String value, ParseState state) {
		int index = value.indexOf(':', state.index);
		if (index > -1) {
			while (index > 0 && value.charAt(index - 1) == ' ')
				--index;

			while (index > 0) {
				char ch = value.charAt(index - 1);
				if (ch < '0' || ch > '9')
					break;

				--index;
			}

			state.index = index;
		}
	}

	/**
	 * Accumulates the value as a negative number and negates it at the end. If the input is
	 * exhausted, marks the parse done and returns -1.
	 */
	private static int parseDigits(String value, ParseState state)
		throws CodedException2 {
		int digits = 0, data = 0;
		state.digitCount = digits;

		skipSpaces(value, state);
		int length = value.length();
		if (state.index >= length) {
			state.state = 65536;
			return -1;
		}

		int index = state.index;
		while (state.index < length) {
			char ch = value.charAt(state.index);
			if (ch >= '0' && ch <= '9') {
				digits++;
				data *= 10;
				data -= Character.digit(ch, 10);
				state.index++;
			} else if (index == state.index)
				throw parseError(value);
			else
				break;
		}

		state.digitCount = digits;
		return -data;
	}

	/**
	 * Returns 0 and consumes nothing when the next character is a digit or the input has ended;
	 * only at the end does it mark the parse done.
	 */
	private static char nextChar(String value, ParseState state) {
		char ch = 0;
		state.digitCount = 0;
		skipSpaces(value, state);

		if (state.index < value.length()) {
			ch = value.charAt(state.index);
			if (ch < '0' || ch > '9') {
				state.index++;
				state.digitCount = 1;
				return ch;
			}
		} else
			state.state = 65536;

		ch = 0;
		return ch;
	}

	private static int applyPm(int hour, int pmFactor) {
		// Hour 12 is not changed by pm, so "12:00pm" stays 12; hours of 12 and above are returned
		// as they are.
		if (hour >= 0 && hour < 12)
			return hour + pmFactor;
		else
			return hour;
	}

	/**
	 * Scales by powers of ten, e.g. 25 with 2 digits to 9 digits gives 250000000; surplus digits
	 * are truncated.
	 */
	private static long scaleFraction(long number, int currentDigits, int desiredDigits) {
		if (number == 0 || desiredDigits == currentDigits)
			return number;

		long digitDelta, result = number;
		if (desiredDigits > currentDigits) {
			digitDelta = desiredDigits - currentDigits;
			for (int i = 0; i < digitDelta; i++)
				result *= 10;
		}

		if (desiredDigits < currentDigits) {
			digitDelta = currentDigits - desiredDigits;
			for (int i = 0; i < digitDelta; i++)
				result /= 10;
		}
		return result;
	}

	private static CodedException2 parseError(String value) {
		return new ClientException("Error parsing Time value [" + value + "].");
	}


    static class ParseState {
        public int index;
        public int state;
        public int digitCount;

        public ParseState(int index, int state) {
            this.index = index;
            this.state = state;
            this.digitCount = 0;
        }
    }

	/**
	 * Represents a Time formatting options.
	 * 
	 * */
    public static class FormatOptions {
        public String pattern;
        public Locale locale;
        public int fractionDigits = 0;
        public int padWidth = 1;
        public char padChar = ' ';
    }

	/**
	 * Represents Time parsing options.
	 * 
	 * */
    public static class ParseOptions {
        public int kind = 0;
        public boolean noOffset = false;
        public boolean skipLeadingColon = true;
    }

	@Override
	public Object clone()
		throws CloneNotSupportedException {
		return copy();
	}
}
