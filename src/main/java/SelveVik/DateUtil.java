/*
 * Parses date strings into java.util.Date values and wraps a Calendar for formatting, zone
 * conversion and arithmetic. Free-form text goes from parseAny to parseAgainstFormats to
 * parseAnyOf. That path tries every DATE_PATTERNS entry through parse and parseDate and lets
 * pickMatching choose among the successes. fromUtcTime picks a custom pattern by input length and
 * hands it to fromPattern, which strips the -XXxx, Z or GMT zone marker, sets the matching zone
 * and runs adjustPattern to get a SimpleDateFormat pattern. Each instance keeps its state in its
 * calendar field: the format methods read its zone, addMillis and addSeconds change it in place,
 * and toUtc and toLocal return new instances. Several parsing and formatting methods report
 * failure as ProviderException with code 202, while parse and parseDate return null instead.
 */
package SelveVik;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Date utility class
 */
class DateUtil {

    /**
     * Date formats
     */
    public static final String[] DATE_PATTERNS = new String[] {
        "EEE, d MMM yy HH:mm:ss Z",
        "EEE, d MMM yyyy HH:mm:ss Z",
        "d MMM yy HH:mm:ss Z",
        "d MMM yyyy HH:mm:ss Z",
        "MM/dd/yyyy HH:mm:ss",
        "EEEE, MMMM dd, yyyy h:mm:ss a",
        "yyyy'-'MM'-'dd'T'HH':'mm':'ss",
        "yyyy'-'MM'-'dd HH':'mm':'ss",
        "yyyy'-'MM'-'dd HH':'mm':'ss'Z'",
        "M/d/yyyy hh:mm:ss a",
        "M/d/yyyy hh:mm a",
        "EEEE, MMMM dd, yyyy h:mm:ss a",
        "EEEE, MMMM dd yyyy h:mm a",
        "yyMMddHHmmssZ",
        "yyyyMMddHHmmssZ",
        "yyyyMMddHHmmss'Z'",
        "yyMMddHHmmss'Z'",
        "yyMMddHHmmsszzzz",
        "yyyyMMddHHmmsszzzz",
        "yyyyMMddHHmmssSSSS",
        "dd-MMM-yyyy HH:mm:ss",
        "MMM dd yyyy HH:mm:ss",
        "MMM dd yyyy HH:mm:ssZ"
    };

    /**
     * Every formatter built here uses this locale, so month and day names for letters such as MMM
     * and EEE are read and written in US English whatever the JVM default locale is.
     */
    private static Locale LOCALE = Locale.US;

    // Instance variables
    private Calendar calendar;

    /**
     * Parse using the given format
     */
    static Date parse(String format, String d) {
        // Passes false for handleTimeZone, which makes parseDate build a lenient formatter; a null
        // result means the text did not parse under this pattern.
        return parseDate(format, d, false);
    }

    /**
     * Returns null instead of throwing for any failure, whether an invalid pattern or unparsable
     * text, so callers test the result for null.
     */
    static Date parseDate(String format, String d,
        boolean handleTimeZone) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format,
                LOCALE);

            // A pattern ending in the quoted literal 'Z' matches the letter Z as plain text and
            // carries no zone, so the zone is pinned to GMT here; other patterns parse in the JVM
            // default zone unless a zone field in the text supplies one.
            if(format.endsWith("'Z'")) {
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            }

            // The setLenient argument is the inverse of handleTimeZone: with false, as parse
            // passes, lenient parsing lets out-of-range fields roll over, so a month of 13 becomes
            // January of the following year.
            sdf.setLenient(!handleTimeZone); // false --> strict
            // SimpleDateFormat.parse reads from the start of the text and may leave trailing
            // characters unused, so several patterns can succeed on one input.
            return sdf.parse(d);
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Converts a pattern with literal Z/T/GMT markers and f/d specifiers into a
     * SimpleDateFormat pattern.
     */
    private static String adjustPattern(String javaPattern) {
        String pattern = javaPattern;

        // A trailing Z becomes the quoted literal 'Z' so it matches the letter instead of a
        // numeric offset; yyyyMMddHHmmssZ becomes yyyyMMddHHmmss'Z'.
        if(pattern.endsWith("Z")) {
            pattern = pattern.substring(0, pattern.length() - 1) + "'Z'";
        }

        int indexOfT = pattern.indexOf("T");

        // Only the first T is inspected: if it is neither the last character nor already followed
        // by a quote, every T is quoted, so yyyy-MM-ddTHH:mm becomes yyyy-MM-dd'T'HH:mm, while a
        // pattern already holding 'T' is left as is.
        if((indexOfT >= 0) && (indexOfT + 1 < pattern.length()) &&
                (pattern.charAt(indexOfT + 1) != '\'')) {
            pattern = pattern.replace("T", "'T'");
        }

        // Quoting the GMT suffix keeps its letters from being read as era, month and other format
        // fields.
        if(pattern.endsWith("GMT")) {
            pattern = pattern.substring(0, pattern.length() - 3) + "'GMT'";
        }

        // Fraction markers are replaced longest first; if .f ran before fff, an input of .fff
        // would become .Sff and leave f letters that SimpleDateFormat rejects.
        pattern = pattern.replace("ffff", "SSSS");
        pattern = pattern.replace("fff", "SSS");
        pattern = pattern.replace(".ff", ".SS");
        pattern = pattern.replace(".f", ".S");

        // Day name patterns
        pattern = pattern.replace("dddd", "EEEE");
        // dddd maps to the full day name EEEE and ddd to the short EEE, longest first for the same
        // reason, while dd stays the day of month.
        pattern = pattern.replace("ddd", "EEE");

        return pattern;
    }

    /**
     * Returns a DateUtil instance based on the UTC time.
     */
    static public DateUtil fromUtcTime(String utcTime, boolean isSignedYear) {
        // Format of the dates is YYYYMMDDHHMM-ZZzz
        String save = utcTime;

        // With isSignedYear the input carries a two-digit year that is widened below; otherwise
        // the length checks assume a four-digit year is already present.
        if(isSignedYear) {
            // The first 2 digits of the date are the year
            String year;
            // Integer.parseInt throws NumberFormatException when the first two characters are not
            // digits, and that exception leaves this method unchanged.
            int y = Integer.parseInt(utcTime.substring(0, 2));

            // Two-digit years above 50 get the prefix 19 and the rest 20, so 51 lands in the 1900s
            // while 50 lands in the 2000s.
            if(y > 50) {
                year = "19" + utcTime;
            } else {
                year = "20" + utcTime;
            }

            // len is measured after the two century digits are added, so an 11-character input
            // shaped YYMMDDhhmmZ reaches 13 and takes the minute pattern, and a 13-character input
            // with seconds reaches 15.
            int len = year.length();

            if(year.endsWith("Z")) {
                if(len == 13) {
                    // The Time zone Z is the same as Zulu--counted as 1 char
                    return fromPattern("yyyyMMddHHmmZ", year);
                } else if(len == 15) {
                    // The Time zone Z is the same same as Zulu--counted as 1 char
                    return fromPattern("yyyyMMddHHmmssZ", year);
                } else {
                    throw new ProviderException(202,
                            "Invalid UTCTime '" + save + "'");
                }
            } else if(year.contains("-") || year.contains("+")) {
                // The last five characters hold a signed hhmm offset, so 17 is 12 digits plus
                // offset and 19 is 14 digits plus offset.
                if(len == 17) {
                    return fromPattern("yyyyMMddHHmm-XXxx", year);
                } else if(len == 19) {
                    return fromPattern("yyyyMMddHHmmss-XXxx", year);
                } else {
                    throw new ProviderException(202,
                            "Invalid UTCTime '" + save + "'");
                }
            } else {
                // Text with neither a trailing Z nor a sign is rejected; save keeps the caller's
                // text without the century prefix for the message.
                throw new ProviderException(202,
                        "Invalid UTCTime '" + save + "'");
            }
        } else {
            // Accepted lengths here are 10, 12 or 14 digits, optionally followed by a dot and one
            // to three fraction digits, plus the zone suffix.
            int len = utcTime.length();

            // A sign anywhere selects the offset forms: 15 is 10 digits plus a 5-character offset,
            // 21 is 14 digits plus .f plus offset, up to 23 for three fraction digits.
            if(utcTime.contains("-") || utcTime.contains("+")) {
                if(len == 15) {
                    return fromPattern("yyyyMMddHH-XXxx", utcTime);
                } else if(len == 17) {
                    return fromPattern("yyyyMMddHHmm-XXxx", utcTime);
                } else if(len == 19) {
                    return fromPattern("yyyyMMddHHmmss-XXxx", utcTime);
                } else if(len == 21) {
                    return fromPattern("yyyyMMddHHmmss.f-XXxx", utcTime);
                } else if(len == 22) {
                    return fromPattern("yyyyMMddHHmmss.ff-XXxx", utcTime);
                } else if(len == 23) {
                    return fromPattern("yyyyMMddHHmmss.fff-XXxx", utcTime);
                } else {
                    throw new ProviderException(202,
                            "Invalid UTCTime '" + save + "'");
                }
            } else {
                // Otherwise a single trailing Z is assumed: 11 is 10 digits plus Z, 17 is 14
                // digits plus .f plus Z, and 19 is 14 digits plus .fff plus Z.
                if(len == 11) {
                    return fromPattern("yyyyMMddHHZ", utcTime);
                } else if(len == 13) {
                    return fromPattern("yyyyMMddHHmmZ", utcTime);
                } else if(len == 15) {
                    return fromPattern("yyyyMMddHHmmssZ", utcTime);
                } else if(len == 17) {
                    return fromPattern("yyyyMMddHHmmss.fZ", utcTime);
                } else if(len == 18) {
                    return fromPattern("yyyyMMddHHmmss.ffZ", utcTime);
                } else if(len == 19) {
                    return fromPattern("yyyyMMddHHmmss.fffZ", utcTime);
                } else {
                    throw new ProviderException(202,
                            "Invalid UTCTime '" + save + "'");
                }
            }
        }
    }

    /**
     * Format the local date/time.
     */
    static public String nowFormatted() {
        // A new instance's calendar comes from Calendar.getInstance, so the current time prints in
        // the JVM default zone.
        return DateUtil.formatNow("MM/dd/yyyy HH:mm:ss");
    }

    static public String formatNow(String format) {
        // An invalid pattern surfaces as ProviderException from format.
        return (new DateUtil()).format(format);
    }

    /**
     * Parse the date value into a java.util.Date
     */
    static Date parseAny(String value) {
        // Throws ProviderException when none of DATE_PATTERNS parses the value.
        return parseAgainstFormats(value, true);
    }

    static Date parseAgainstFormats(String value, boolean matchFirst) {
        return parseAnyOf(value, DATE_PATTERNS, matchFirst);
    }

    /**
     * formats and dates are parallel lists in which dates.get(t) came from formats.get(t).
     * Scanning from the last success back to the first, it prefers a pattern ending in quoted 'Z'
     * whose length without that 'Z' equals the input's length without its trailing Z. For 12
     * digits plus Z, yyMMddHHmmss'Z' leaves 12 and matches, while yyyyMMddHHmmss'Z' leaves 14 and
     * is skipped. Empty lists give null.
     */
    static Date pickMatching(Vector formats, Vector dates, String dateString) {
        if(formats.size() == 0) {
            return null;
        }

        // Work from the bottom of the list up.  Since 'pairs' were added in order
        // choose first match that ignores the 'Z'
        for(int t = formats.size() - 1; t >= 0; t--) {
            String format = (String) formats.get(t);

            String sourceString = dateString;

            if(!format.endsWith("'Z'")

                    // must chop off one from for comparison
                    || !sourceString.endsWith("Z")) {
                continue;
            }

            format = format.substring(0, format.length() - 3);
            // The format drops three characters for 'Z' but the input only one, so equal lengths
            // compare the remaining pattern letters to input characters one for one.
            sourceString = sourceString.substring(0, sourceString.length() - 1); // just one for Z

            if(format.length() == sourceString.length()) {
                return (Date) dates.get(t);
            }
        }

        // With no length match, the date from the earliest successful pattern in the caller's
        // order wins.
        return (Date) dates.get(0);
    }

    /**
     * Given the format list, attempt to parse the date
     */
    static Date parseAnyOf(String value, String[] formats,
        boolean matchFirst) {
        Date date;

        try {
            Vector patterns = new Vector();
            Vector pairs = new Vector();

            // Every pattern is tried without stopping at the first success, and each success is
            // stored at the same index as its pattern so pickMatching can choose among them.
            for(int t = 0; t < formats.length; t++) {
                if((date = DateUtil.parse(formats[t], value)) != null) {
                    patterns.add(formats[t]);
                    pairs.add(date);
                }
            }

            date = pickMatching(patterns, pairs, value);

            if(null != date) {
                return date;
            }
        } catch(Exception ex) {
        }

        // Reached when no pattern parsed; any exception inside the try is discarded and also ends
        // here.
        throw new ProviderException(202,
            "Date string is in an unknown format.");
    }

    /**
     * Formats a date in the given format.
     */
    static String formatDate(Date d, String format) {
        // No zone is set, so the date prints in the JVM default zone; an invalid pattern becomes
        // ProviderException carrying the formatter's message.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format,
                    LOCALE);

            return sdf.format(d);
        } catch(Exception e) {
            throw new ProviderException(202,
                    "Could not parse date format string. (" + e.getMessage()
                    + ")");
        }
    }

    static public String rfc822Now() {
        // SimpleDateFormat's Z letter writes an RFC 822 offset such as -0800.
        return formatNow("EEE, d MMM yyyy HH:mm:ss Z");
    }

    /**
     * Uses the JVM default zone rather than any instance's calendar. The raw offset is divided by
     * 3,600,000 with integer division, which truncates half-hour zones, so +05:30 yields 5. One
     * hour is added when the date, or the current time if date is null, falls in daylight time, so
     * a raw -5 becomes -4.
     */
    static public int getTimezoneOffsetHours(Date date) {
        int i = 0;
        int offsetInHours = 0;
        Calendar localCalendar = Calendar.getInstance();

        int raw = localCalendar.get(Calendar.ZONE_OFFSET);

        offsetInHours = raw / (3600 * 1000); // millis per hour

        if(localCalendar.getTimeZone().inDaylightTime((date == null) ? new Date() : date)) {
            offsetInHours++;
        }

        return offsetInHours;
    }

    /**
     * Class creation method
     */
    static public DateUtil now() {
        // Each call returns a new instance holding the current time in the JVM default zone.
        return new DateUtil();
    }

    static public DateUtil utcNow() {
        // Same instant as now(), but its calendar uses UTC, so format and getYear read UTC fields.
        return DateUtil.now().toUtc();
    }

    // ---------------------------------------------------------------------
    // Constructor and creation methods.
    // ---------------------------------------------------------------------
    public DateUtil() {
        this(new Date());
    }

    public DateUtil(Date date) {
        // Calendar.getInstance supplies the JVM default zone; only the instant comes from date.
        calendar = Calendar.getInstance();
        calendar.setTime(date);
    }

    static public DateUtil fromPattern(String pattern, String dateString) {
        // Kept so the error message shows the input as received, before the zone suffix is cut
        // off.
        String origDateString = dateString;

        // Convert to standard
        if(pattern.endsWith("zzz")) {
            // A trailing zzz is rewritten to the -XXxx marker so the offset branch below handles
            // it.
            pattern = pattern.substring(0, pattern.length() - 3) + "-XXxx";
        }

        // Is it Zulu
        String timeZoneId = "";

        if(pattern.endsWith("-XXxx")) {
            pattern = pattern.substring(0, pattern.length() - 5);

            // The last five input characters must be a signed hhmm offset: for an input ending in
            // -0500, timeZoneId becomes GMT-0500 and then the custom zone ID GMT-05:00, and those
            // five characters are removed before parsing.
            timeZoneId = "GMT"
                + dateString.substring(dateString.length() - 5, dateString.length());

            timeZoneId = timeZoneId.substring(0, timeZoneId.length() - 2) + ":"
                + timeZoneId.substring(timeZoneId.length() - 2);
            dateString = dateString.substring(0, dateString.length() - 5);
        } else if(pattern.endsWith("Z")) {
            // The letter Z in the input is optional; the pattern's Z is dropped either way and
            // parsing uses GMT.
            if(dateString.endsWith("Z")) {
                dateString = dateString.substring(0, dateString.length() - 1);
            }

            pattern = pattern.substring(0, pattern.length() - 1);
            timeZoneId = "GMT";
        } else if(pattern.endsWith("GMT")) {
            // The GMT form works the same way, with surrounding whitespace trimmed from both
            // pattern and input.
            if(dateString.endsWith("GMT")) {
                dateString = dateString.substring(0, dateString.length() - 3).trim();
            }

            pattern = pattern.substring(0, pattern.length() - 3).trim();
            timeZoneId = "GMT";
        }

        // The zone marker is already gone, so this mainly converts the f fraction, T and dddd or
        // ddd markers.
        pattern = adjustPattern(pattern);

        // Create the date string parser - must specify time zone
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, LOCALE);

        // Without a derived zone the formatter keeps the JVM default zone.
        if(!StringUtil.isEmpty(timeZoneId)) {
            sdf.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        }

        // Strict parsing rejects out-of-range fields, such as a month of 13, instead of rolling
        // them over.
        sdf.setLenient(false);

        try {
            DateUtil dateUtil = new DateUtil(sdf.parse(dateString));
            // The calendar takes the parse zone, so format and getYear then report fields in that
            // zone, such as GMT-05:00, rather than the default zone.
            dateUtil.calendar.setTimeZone(sdf.getTimeZone());
            return dateUtil;
        } catch(Exception e) {
            throw new ProviderException(202,
                    "Failed to parse date string '" + origDateString + "'");
        }
    }

    /**
     * Formats a pattern using the -XXxx or Z
     */
    private String formatWithTimezone(String pattern) {
        // Convert zzz to XXxx
        if(pattern.endsWith("zzz")) {
            // A trailing zzz becomes the -XXxx marker, as in fromPattern.
            pattern = pattern.substring(0, pattern.length() - 3) + "-XXxx";
        }

        // Use the GMT time with the Z pattern
        boolean isGmt = false;

        try {
            Date dateToUse = getDate();
            String tailString = "";

            if(pattern.endsWith("-XXxx")) {
                pattern = pattern.substring(0, pattern.length() - 5);

                // The offset at this instant is used, so daylight time is reflected in the appended
                // suffix.
                int offsetInMillis = calendar.getTimeZone().getOffset(dateToUse.getTime());
                int rawOffsetMins = 0;

                // The offset at this instant is split into whole hours and leftover minutes, each
                // zero-padded, giving a compact signed suffix: -18,000,000 ms gives -0500 and
                // 19,800,000 ms gives +0530.
                if(offsetInMillis >= 0) {
                    int hoursOffset = offsetInMillis / (3600 * 1000);
                    rawOffsetMins = (offsetInMillis % (3600 * 1000)) / (1000 * 60);
                    tailString = "+"
                        + ((hoursOffset < 10) ? "0" + hoursOffset : hoursOffset + "")
                        + ((rawOffsetMins < 10) ? "0" + rawOffsetMins : rawOffsetMins + "");
                } else {
                    int hoursOffset = (0 - offsetInMillis) / (3600 * 1000);
                    rawOffsetMins = ((0 - offsetInMillis) % (3600 * 1000)) / (1000 * 60);
                    tailString = "-"
                        + ((hoursOffset < 10) ? "0" + hoursOffset : hoursOffset + "")
                        + ((rawOffsetMins < 10) ? "0" + rawOffsetMins : rawOffsetMins + "");
                }
            } else if(pattern.endsWith("Z")) {
                // For Z the instant is formatted in UTC, and adjustPattern turns the trailing Z
                // into the literal 'Z', so the output ends with the letter Z.
                isGmt = true;
                dateToUse = toUtc().getDate();
            }

            pattern = adjustPattern(pattern);

            SimpleDateFormat sdf = new SimpleDateFormat(pattern, LOCALE);
            // The formatter follows the calendar's zone so the printed digits agree with the
            // offset appended as tailString.
            sdf.setTimeZone(calendar.getTimeZone());

            if(isGmt) {
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            }

            // tailString stays empty unless the -XXxx branch ran.
            return sdf.format(dateToUse) + tailString;
        } catch(Exception e) {
            throw new ProviderException(202,
                "Could not parse date format string.");
        }
    }

    public DateUtil(String dateString) {
        // Throws ProviderException when the text matches none of DATE_PATTERNS.
        this(parseAny(dateString));
    }

    public DateUtil(long dateMillis) {
        calendar = Calendar.getInstance();

        // Save their timezone
        TimeZone timeZone = calendar.getTimeZone();

        // setTime fixes the instant at dateMillis whatever the zone is, and the calendar ends in
        // the default zone it started with.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        calendar.setTime(new Date(dateMillis));

        // Restore their timezone
        calendar.setTimeZone(timeZone);
    }

    public DateUtil(String dateString, String pattern) {
        // Takes over the parsed instance's calendar, including the zone fromPattern set on it.
        calendar = DateUtil.fromPattern(pattern, dateString).calendar;
    }

    // ---------------------------------------------------------------------
    // String formatting methods.
    // ---------------------------------------------------------------------
    @Override
    public String toString() {
        return format("MM/dd/yyyy HH:mm:ss");
    }

    public String format(String format) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format,
                LOCALE);
            // Applying the calendar's zone makes an instance from toUtc print UTC fields and one
            // from fromPattern print its parsed zone.
            sdf.setTimeZone(calendar.getTimeZone());

            return sdf.format(getDate());
        } catch(Exception e) {
            throw new ProviderException(202,
                "Could not parse date format string. (" + e.getMessage()
                +")");
        }
    }

    /**
     * Format with offset or Z
     */
    public String formatWithOffset(String pattern) {
        return formatWithTimezone(pattern);
    }

    // ---------------------------------------------------------------------
    // Date access methods.
    // ---------------------------------------------------------------------
    public Date getDate() {
        return calendar.getTime();
    }

    public long getUtcMillis() {
        // The toUtc copy has a raw offset of 0, so this returns plain milliseconds since the
        // epoch.
        return toUtc().getOffsetMillis();
    }

    public long getOffsetMillis() {
        // Get local offset (timezone)
        int offset = calendar.getTimeZone().getRawOffset();

        // Only the raw offset is added, without daylight saving: in a zone at UTC+2 this adds
        // 7,200,000 to the epoch milliseconds.
        return (calendar.getTimeInMillis() + offset);
    }

    public String formatGmt(String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format,
                LOCALE);

        // Output is always in GMT whatever zone the calendar holds; an invalid pattern propagates
        // IllegalArgumentException, since nothing here catches it.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        return sdf.format(calendar.getTime());
    }

    // Local to UTC conversion
    public DateUtil toUtc() {
        // A fresh instance receives the same instant with a UTC zone; this instance is left
        // unchanged.
        DateUtil moment = new DateUtil();

        moment.calendar.setTime(calendar.getTime());
        moment.calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

        return moment;
    }

    // UTC to Local conversion
    public DateUtil toLocal() {
        DateUtil moment = new DateUtil();

        moment.calendar.setTime(calendar.getTime());
        // The JVM default zone, read from a new Calendar.
        moment.calendar.setTimeZone(Calendar.getInstance().getTimeZone());

        return moment;
    }

    /**
     * Returns timezone offset in hours, including daylight time at this date
     */
    public int getOffsetHours() {
        // The offset comes from the JVM default zone at this instance's date, not from this
        // calendar's own zone.
        return getTimezoneOffsetHours(getDate());
    }

    /**
     * Returns timezone offset as "+04:00" or "-05:00"
     */
    public String getOffsetString() {
        int value = getOffsetHours();
        // For 0 the sign flip still gives 0, so the result is +00:00; -5 gives -05:00 and 10 gives
        // +10:00, and half-hour zones show whole hours only.
        String valueString = (value > 0) ? "" + value : "" + -value; // remove sign

        if(value <= -10) { // double digit case
            return "-" + valueString + ":00";
        } else if(value < 0) { // single digit case
            return "-0" + valueString + ":00";
        } else if(value < 10) { // single digit case
            return "+0" + valueString + ":00";
        } else { // double digit case
            return "+" + valueString + ":00";
        }
    }

    // Get the year
    public int getYear() {
        // The year is read in the calendar's zone, so the same instant can report different years
        // near midnight on the last day of a year.
        return calendar.get(Calendar.YEAR);
    }

    // ---------------------------------------------------------------------
    // Date manipulation methods.
    // ---------------------------------------------------------------------
    public DateUtil addMillis(long millis) {
        // Changes this instance in place and returns it so calls can be chained; field values are
        // recomputed in the calendar's zone.
        long currentMillis = calendar.getTimeInMillis();

        // Adjust the time by the new offset
        calendar.setTimeInMillis(currentMillis + millis);

        return this;
    }

    public DateUtil addSeconds(int seconds) {
        // Calendar.add carries overflow into larger fields, so adding 90 seconds moves the minute
        // as well.
        calendar.add(Calendar.SECOND, seconds);

        return this;
    }

    public int compareWith(DateUtil otherDate) {
        // Compares instants only, so two instances for the same moment in different zones compare
        // as 0.
        return getDate().compareTo(otherDate.getDate());
    }

}
