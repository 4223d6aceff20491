package SelveVik;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.sql.Clob;
import java.sql.Time;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.sql.Types;

/**
 * Converts values from or into a raw database-type.
 * <p>
 * There are sets of different formats and settings that can be applied.
 */
public class DatabaseValueConverter implements SqlTypeConverter {
    /**
     * Shared prototype. The factory methods copy it and never change it in place.
     */
    public static DatabaseValueConverter instance = new DatabaseValueConverter();
    private boolean allowNulls;
    private boolean useRawDates;
    private String[] dateFormats;
    private String[] timeFormats;
    private boolean preferNetFormat;
    private boolean preferNetTimeFormat;
    private String dateTimeFormat;
    private String dateFormat;
    private String timeFormat;
    private Locale locale;
    private boolean replaceInvalidValues;
    private boolean replaceInvalidDates;
    private boolean useGmtForDates;
    private boolean reportsGmtTime;
    private boolean checkNumericDateRanges;
    private String binaryFormat;
    /**
     * Static initialisers run in textual order. The static block at the end reads this field, so
     * it must stay after this declaration.
     */
    private static Locale defaultLocale = Locale.US;
    private Side side;
    private Boolean booleanAsBit;
    private boolean invariantDecimalString;
    private int fractionScale;
    private long baseTime = -1;
    private int timeMode;
    private boolean useRsbTime;
    private boolean stripZeroSuffix = false;
    private boolean appendZeroSuffix = true;
    private TimeValue.ParseOptions timeConfig;
    private RoundingMode roundingMode = RoundingMode.HALF_EVEN;
    private ConnectionLogger logSink;
    private DecimalFormat decimalFormat;
    private NumberFormat numberFormat;

    /**
     * Returns the legacy BigDecimal rounding constants for setScale(int, int): 4 is ROUND_HALF_UP
     * and 6 is ROUND_HALF_EVEN. Every mode other than HALF_UP therefore rounds half-even.
     */
    private int roundingDigits(final RoundingMode roundingMode) {
        return roundingMode == RoundingMode.HALF_UP ? 4 : 6;
    }

    /**
     * The Unix epoch in ticks of 100 ns counted from 0001-01-01.
     */
    static final long EPOCH_TICKS = 621355968000000000L;

    private static final String DATETIMEFORMATDEFAULT = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
    private static final String LOCALDATETIMEFORMATDEFAULT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    public enum Side {
        Client,
        Server,
        Other
    }

    private DatabaseValueConverter() {
        this.allowNulls = false;
        this.useRawDates = false;
        this.dateFormats = new String[0];
        this.timeFormats = new String[0];
        this.useGmtForDates = Settings.instance.getBoolean(DriverProperty.UseGMTForDates, false);
        this.reportsGmtTime = true;
        this.timeConfig = TimeValue.newParseOptions();
        this.replaceInvalidValues = false;
        this.dateTimeFormat = DATETIMEFORMATDEFAULT;
        this.binaryFormat = Settings.instance.getString(DriverProperty.BinaryDataFormat, "BASE64");
        this.fractionScale = 3;
        this.side = Side.Other;
        this.booleanAsBit = false;
        this.timeMode = 0;
    }

    /**
     * Fields not assigned here keep the values set by the constructor. The formats are cloned
     * because DecimalFormat and NumberFormat are mutable and are changed during formatting and
     * parsing. The arrays and timeConfig are shared.
     */
    public DatabaseValueConverter copy() {
        DatabaseValueConverter result = new DatabaseValueConverter();
        result.allowNulls = this.allowNulls;
        result.reportsGmtTime = this.reportsGmtTime;
        result.timeConfig = this.timeConfig;
        result.useRawDates = this.useRawDates;
        result.dateFormats = this.dateFormats;
        result.timeFormats = this.timeFormats;
        result.locale = this.locale;
        result.replaceInvalidValues = this.replaceInvalidValues;
        result.dateTimeFormat = this.dateTimeFormat;
        result.binaryFormat = this.binaryFormat;
        result.side = this.side;
        result.booleanAsBit = this.booleanAsBit;
        result.baseTime = this.baseTime;
        result.timeMode = this.timeMode;
        result.decimalFormat = (DecimalFormat) this.decimalFormat.clone();
        result.numberFormat = (NumberFormat) this.numberFormat.clone();
        result.dateFormat = this.dateFormat;
        result.timeFormat = this.timeFormat;
        return result;
    }

    /**
     * Builds a client-side converter. Default string formats fill in when a setting is missing or
     * empty, and decimal handling follows the connection settings.
     */
    public static DatabaseValueConverter fromClientSettings(final Settings settings) {
        final DatabaseValueConverter converter = DatabaseValueConverter.instance.copy();
        converter.setUseGmtForDates(settings.getBoolean(DriverProperty.UseGMTForDates, false));
        converter.setAllowNulls(readBoolean(settings, "convertdatetimetogmt", false));
        converter.setUseRawDates(readBoolean(settings, "convertdatetimetogmt", false));
        String temp = settings.get("DateTimeStringFormat");
        if (StringUtil.isEmpty(temp)) {
            temp = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
        }
        converter.setDateTimeFormat(temp);
        String temp1 = settings.get("DateStringFormat");
        if (StringUtil.isEmpty(temp1)) {
            temp1 = "yyyy-MM-dd";
        }
        converter.setDateFormat(temp1);
        String temp3 = settings.get("TimeStringFormat");
        if (StringUtil.isEmpty(temp3)) {
            temp3 = "HH:mm:ss.fff";
        }
        converter.setTimeFormat(temp3);
        // An empty array also resets timeMode to 0 in setDateFormats.
        converter.setDateFormats(new String[0]);
        converter.setPreferNetFormat(settings.getBoolean(DriverProperty.PreferNETDateFormat, true));
        converter.setTimeFormats(new String[0]);
        converter.setPreferNetTimeFormat(settings.getBoolean(DriverProperty.PreferNETTimeFormat, true));
        converter.setSide(Side.Client);
        converter.setBooleanAsBit(readBoolean(settings, "BooleanAsBit", false));
        converter.setFractionScale(3);
        converter.setUseRsbTime(settings.getBoolean(DriverProperty.UseRSBTime, false));
        converter.setInvariantDecimalString(readBoolean(settings, "invariantdecimalstring", false));
        converter.setAppendZeroSuffix(readBoolean(settings, "AppendZeroSuffixToDecimal", true));
        converter.setRoundingMode(parseRoundingMode(settings.get("DecimalRoundingMode")));
        return converter;
    }

    /**
     * Builds a server-side converter. Preferred date formats may switch the numeric time mode, and
     * setting EmptyDateValue moves the base date for times.
     */
    public static DatabaseValueConverter fromServerSettings(final Settings settings) {
        final DatabaseValueConverter converter = DatabaseValueConverter.instance.copy();
        converter.setUseGmtForDates(settings.getBoolean(DriverProperty.UseGMTForDates, false));
        converter.setReportsGmtTime(settings.getBoolean(DriverProperty.UseTimeZoneForTime, true));
        converter.setUseRawDates(readBoolean(settings, "convertdatetimetogmt", false));
        converter.setAllowNulls(settings.getBoolean(DriverProperty.ReportsGMTTime, true));
        converter.setDateFormats(preferredDateFormats(settings));
        converter.setTimeFormats(preferredTimeFormats(settings));
        converter.setPreferNetFormat(settings.getBoolean(DriverProperty.PreferNETDateFormat, true));
        converter.setPreferNetTimeFormat(settings.getBoolean(DriverProperty.PreferNETTimeFormat, true));
        converter.setDateFormat("yyyy-MM-dd");
        converter.setTimeFormat("HH:mm:ss.fff");
        converter.setLocalDateTimeFormat(settings.getString(DriverProperty.SourceLocalDatetimeStringFormat, LOCALDATETIMEFORMATDEFAULT));
        converter.setReplaceInvalidDates(readBoolean(settings, "replaceinvaliddateswithnull", false));
        converter.setReplaceInvalidValues(readBoolean(settings, "ReplaceInvalidValuesWithNull", false) ||
                readBoolean(settings, "ReplaceInvalidTypesWithNull", false));
        converter.setSide(Side.Server);
        converter.setFractionScale(readInt(settings, "defaulttimestampscale", 3));
        converter.setBaseTime(StringUtil.orDefault(settings.get("EmptyDateValue"), null));
        converter.setUseRsbTime(settings.getBoolean(DriverProperty.UseRSBTime, false));
        converter.setCheckNumericDateRanges(settings.getBoolean(DriverProperty.CheckNumericDateRanges, true));
        converter.setAppendZeroSuffix(readBoolean(settings, "AppendZeroSuffixToDecimal", true));
        converter.setRoundingMode(parseRoundingMode(settings.get("DecimalRoundingMode")));
        String temp2 = settings.getString(DriverProperty.SourceDatetimeStringFormat, DATETIMEFORMATDEFAULT);
        converter.setDateTimeFormat(temp2);
        // noOffset is derived from reportsGmtTime, so it must be set after setReportsGmtTime
        // above.
        TimeValue.ParseOptions opt = TimeValue.newParseOptions();
        opt.noOffset = !converter.reportsGmtTime;
        converter.setTimeConfig(opt);
        return converter;
    }

    /**
     * Only "HalfUp", in any case, selects HALF_UP. Null and every other value give HALF_EVEN.
     */
    public static RoundingMode parseRoundingMode(String mode) {
        if (StringUtil.equalsIgnoreCaseDefault(mode, "HalfUp")) {
            return RoundingMode.HALF_UP;
        } else {
            return RoundingMode.HALF_EVEN;
        }
    }

    public void setUseGmtForDates(boolean use) {
        this.useGmtForDates = use;
    }

    public void setReportsGmtTime(boolean rgt) {
        this.reportsGmtTime = rgt;
    }

    public void setAllowNulls(boolean v) {
        this.allowNulls = v;
    }

    public void setUseRawDates(boolean v) {
        this.useRawDates = v;
    }

    public void setUseRsbTime(boolean v) {
        this.useRsbTime = v;
    }

    public void setCheckNumericDateRanges(boolean v) {
        this.checkNumericDateRanges = v;
    }

    public void setTimeConfig(TimeValue.ParseOptions opt) {
        this.timeConfig = opt;
    }

    public static DateTime newDate(int year, int month, int day) {
        DateTime conn = new DateTime(year, month, day);
        conn.setTag(1);
        return conn;
    }

    /**
     * The date part is fixed at 1/1/1 and the tag is 2, so toText formats the value with
     * timeFormat.
     */
    public static DateTime newDateTime(int hour, int minute, int second, int ms) {
        DateTime conn = new DateTime(1, 1, 1, hour, minute, second, ms);
        conn.setTag(2);
        return conn;
    }

    /**
     * Milliseconds come from the nanoseconds by truncation, and the full nanosecond value is kept
     * as well. 123,456,789 ns gives 123 ms.
     */
    public static DateTime fromLocalDateTime(LocalDateTime dtime) {
        DateTime conn = new DateTime(dtime.getYear(), dtime.getMonthValue(), dtime.getDayOfMonth(),
                                                     dtime.getHour(), dtime.getMinute(), dtime.getSecond(),
                                                     dtime.getNano() / 1000000);
        conn.setNanos(dtime.getNano());
        return conn;
    }

    public void setReplaceInvalidValues(boolean v) {
        this.replaceInvalidValues = v;
    }

    public void setReplaceInvalidDates(boolean v) {
        this.replaceInvalidDates = v;
    }

    /**
     * The first "TIMETICKS" marker sets timeMode 1 (100 ns ticks) and the first "UNIXMILIS" marker
     * sets timeMode 2. Whichever appears first wins. A null or empty array gives 0.
     */
    public void setDateFormats(String[] dateFormats) {
        this.dateFormats = dateFormats;
        this.timeMode = 0;
        if (dateFormats != null) {
            for (int i = 0; i < dateFormats.length; i++) {
                if ("TIMETICKS".equals(dateFormats[i])) {
                    this.timeMode = 1;
                    return;
                }
                if ("UNIXMILIS".equals(dateFormats[i])) {
                    this.timeMode = 2;
                    return;
                }
            }
        }
    }

    public void setPreferNetFormat(boolean v) {
        this.preferNetFormat = v;
    }

    public void setTimeFormats(String[] f) {
        this.timeFormats = f;
    }

    public void setPreferNetTimeFormat(boolean v) {
        this.preferNetTimeFormat = v;
    }

    public void setDateTimeFormat(String format) {
        this.dateTimeFormat = format;
    }

    public void setLocalDateTimeFormat(String format) {
        this.localDateTimeFormat = format;
    }

    public void setDateFormat(String format) {
        this.dateFormat = format;
    }

    public void setTimeFormat(String format) {
        this.timeFormat = format;
    }

    public void setFractionScale(int scale) {
        this.fractionScale = scale;
    }

    /**
     * An empty or unparsable value stores -1, and baseTime() then falls back to the epoch.
     */
    public void setBaseTime(String s) {
        this.baseTime = parseBaseDate(s);
    }

    public void setSide(Side side) {
        this.side = side;
    }

    /**
     * The formats are rebuilt from the new locale. invariantDecimalString is read at this point,
     * so set it before calling this method for numberFormat to follow it.
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
        this.decimalFormat = (DecimalFormat) DecimalFormat.getInstance(this.locale);
        this.numberFormat = NumberFormat.getInstance(this.invariantDecimalString ? defaultLocale : this.locale);
    }

    public void setLogSink(ConnectionLogger logSink) {
        this.logSink = logSink;
    }

    public void setBooleanAsBit(Boolean value) {
        this.booleanAsBit = value;
    }

    public void setInvariantDecimalString(boolean v) {
        this.invariantDecimalString = v;
    }

    public void setStripZeroSuffix(boolean v) {
        this.stripZeroSuffix = v;
    }

    public void setAppendZeroSuffix(boolean v) {
        this.appendZeroSuffix = v;
    }

    public void setRoundingMode(RoundingMode v) {
        this.roundingMode = v;
    }

    @Override
    public Object convert(final Object source, final int destinationSqlType, final int scale) throws CodedException2 {
        return this.convertTo(source, destinationSqlType, scale, this.allowNulls);
    }

    /**
     * Converts to the given java.sql.Types code, or to one of the extended codes from 5000 upward.
     * Null input always gives null. Type codes not listed fall through to a text conversion. When
     * replaceInvalidValues is set, any failure returns null instead of raising an error.
     */
    public Object convertTo(final Object source, final int destinationSqlType, final int scale,
                            final boolean preserveNulls) throws CodedException2 {
        if (source == null) {
            return null;
        }
        try {
            switch (destinationSqlType) {
                case Types.BINARY:
                case Types.BLOB:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                {
                    return toBinary(source, null);
                }
                case Types.BIGINT:
                {
                    return toLong(source, 0L);
                }
                case Types.TINYINT:
                {
                    return toByte(source, (byte) 0);
                }
                case Types.DECIMAL:
                case Types.NUMERIC:
                {
                    return toBigDecimalAt(source, new BigDecimal(0), scale);
                }
                case Types.NULL:
                {
                    return null;
                }
                case Types.CHAR:
                case Types.VARCHAR:
                {
                    return toStringOr(source, null);
                }
                case Types.BOOLEAN:
                {
                    return source instanceof String ? this.convertString((String) source, Types.BOOLEAN, 0) : toBoolean(source, false);
                }
                case Types.INTEGER:
                {
                    return toInt(source, 0);
                }
                case Types.SMALLINT:
                {
                    return toShort(source, (short) 0);
                }
                case Types.DOUBLE:
                {
                    return toDoubleAt(source, 0.0, scale);
                }
                case Types.FLOAT:
                {
                    return toFloatAt(source, 0f, scale);
                }
                case Types.DATE:
                {
                    try {
                        return toDateOnly(source, null);
                    } catch (final Exception ex) {
                        if (this.replaceInvalidDates) {
                            return null;
                        }
                        throw ErrorBuilder.createFromException(ErrorCategory.CORE, ex,
                                                               "Error parsing date value [{0}].",
                                                               new Object[]{this.toText(source)});
                    }
                }
                case Types.TIME:
                {
                    return toDateTime(source, null);
                }
                case Types.TIMESTAMP:
                {
                    try {
                        DateTime tmp =
                                (DateTime) toDateWith(source, null, preserveNulls);
                        // Strings are converted to UTC inside convertStringTo, so only non-string
                        // sources are converted here; doing it in both places would shift strings
                        // twice.
                        if (!(source instanceof String) && this.useRawDates && tmp != null) {
                            tmp = tmp.toUtc();
                        }
                        return tmp;
                    } catch (final Exception ex) {
                        if (this.replaceInvalidDates) {
                            return null;
                        }
                        throw ErrorBuilder.createFromException(ErrorCategory.CORE, ex,
                                                               "Error parsing date value [{0}].",
                                                               new Object[]{this.toText(source)});
                    }
                }
                case 5000: {
                    return toShort(source, (short) 0);
                }
                case 5001: {
                    return toInt(source, 0);
                }
                case 5002: {
                    return toLong(source, 0L);
                }
                case 5003: {
                    return toBigDecimal(source, new BigDecimal(0));
                }
                case 66647: {
                    return toUuid(source);
                }
                case 132183: {
                    return toLocalDateTime(source);
                }
            }
            final String str = (source instanceof String) ? ((String) source) : this.toText(source);
            return this.convertString(str, destinationSqlType, scale);
        } catch (final Exception ex2) {
            if (this.replaceInvalidValues) {
                return null;
            }
            throw ErrorBuilder.wrap(ex2, ErrorCategory.CORE);
        }
    }


    public Object convertString(final String source, final int destinationSqlType, final int scale)
            throws CodedException2 {
        return this.convertStringTo(source, destinationSqlType, scale, this.allowNulls);
    }

    /**
     * Character targets return before the null check, so null and empty strings stay as they are.
     * For other targets, an empty string becomes null only when replaceInvalidValues is set;
     * otherwise each parser decides.
     */
    private Object convertStringTo(String s, final int destinationSqlType, final int scale,
                                   final boolean preserveNulls) throws CodedException2 {
        // character targets keep the string as it is
        if (destinationSqlType == Types.VARCHAR || destinationSqlType == Types.CHAR) {
            return s;
        }
        if (s == null || (this.replaceInvalidValues && "".equals(s))) {
            return null;
        }
        try {
            switch (destinationSqlType) {
                case Types.BINARY:
                case Types.BLOB:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                {
                    return this.parseBinary(s);
                }
                case Types.BIGINT:
                {
                    return this.parseLong(s, "Error parsing long value [{0}].");
                }
                case Types.TINYINT:
                {
                    return this.parseByte(s);
                }
                case Types.DECIMAL:
                case Types.NUMERIC:
                {
                    return this.parseDecimal(s, scale);
                }
                case Types.NULL:
                {
                    return null;
                }
                case Types.BOOLEAN:
                {
                    return this.parseBoolean(s);
                }
                case Types.INTEGER:
                {
                    return this.parseInt(s, "Error parsing int value [{0}].");
                }
                case Types.SMALLINT:
                {
                    return this.parseShort(s, "Error parsing short value [{0}].");
                }
                case Types.DOUBLE:
                {
                    return this.parseDouble(s, scale);
                }
                case Types.FLOAT:
                {
                    return this.parseFloat(s, scale);
                }
                case Types.DATE:
                {
                    try {
                        return this.parseDateTime(s, false, this.dateFormats, true);
                    } catch (final CodedException2 ex) {
                        if (this.replaceInvalidDates) {
                            return null;
                        }
                        throw ErrorBuilder.createFromException(ErrorCategory.CORE, ex,
                                                               "Error parsing date value [{0}].",
                                                               new Object[]{s});
                    }
                }
                case Types.TIME:
                {
                    return this.parseTimestamp(s, this.timeFormats);
                }
                case Types.TIMESTAMP:
                {
                    try {
                        Object date = this.parseDateTime(s, preserveNulls, this.dateFormats, false);
                        if (this.useRawDates && date != null) {
                            date = ((DateTime) date).toUtc();
                        }
                        return date;
                    } catch (final CodedException2 ex) {
                        if (this.replaceInvalidDates) {
                            return null;
                        }
                        throw ErrorBuilder.createFromException(ErrorCategory.CORE, ex,
                                                               "Error parsing date value [{0}].",
                                                               new Object[]{s});
                    }
                }
                case 5000: {
                    return this.parseShort(s, "Error parsing unsigned tiny int value [{0}].");
                }
                case 5001: {
                    return this.parseInt(s, "Error parsing unsigned short value [{0}].");
                }
                case 5002: {
                    return this.parseLong(s, "Error parsing unsigned int value [{0}].");
                }
                case 5003: {
                    return this.parseDecimal(s, 0);
                }
                case 66647: {
                    return this.parseUuid(s);
                }
                case 132183: {
                    return this.parseLocalDateTime(s);
                }
            }
        } catch (final Exception ex2) {
            if (this.replaceInvalidValues) {
                return null;
            }
            throw ErrorBuilder.wrap(ex2, ErrorCategory.CORE);
        }
        // Reached only for type codes not handled in the switch. The string is then returned
        // unconverted.
        return s;
    }

    private String localDateTimeFormat = LOCALDATETIMEFORMATDEFAULT;

    /**
     * Picks a format by type. Tag 1 uses dateFormat, tag 2 and TimeValue use timeFormat, and
     * LocalDateTime uses localDateTimeFormat. Each choice applies only when that format is
     * non-empty; otherwise dateTimeFormat is used.
     */
    @Override
    public String toText(final Object value) {
        String format = this.dateTimeFormat;
        if (value instanceof DateTime) {
            final int tag = ((DateTime) value).getTag();
            if (tag == 1) {
                if (!StringUtil.isEmpty(this.dateFormat)) {
                    format = this.dateFormat;
                }
            } else if (tag == 2) {
                if (!StringUtil.isEmpty(this.timeFormat)) {
                    format = this.timeFormat;
                }
            }
        } else if (value instanceof TimeValue) {
            if (!StringUtil.isEmpty(this.timeFormat)) {
                format = this.timeFormat;
            }
        } else if (value instanceof LocalDateTime) {
            if (!StringUtil.isEmpty(this.localDateTimeFormat)) {
                format = this.localDateTimeFormat;
            }
        }
        return this.toTextWith(value, format);
    }

    /**
     * Formats a value as text. Null gives null. Types not handled below fall through to toString.
     */
    public String toTextWith(final Object value, final String format) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            // Scales above 255 are written in engineering notation rather than expanded by
            // NumberFormat.
            if (((BigDecimal) value).scale() > 0xFF) {
                return ((BigDecimal) value).toEngineeringString();
            }
            // A new NumberFormat is created on each call, so per-value settings such as minimum
            // fraction digits never leak into the shared formats.
            final NumberFormat nf =
                    NumberFormat.getInstance(this.invariantDecimalString ? defaultLocale : this.locale);
            nf.setMaximumFractionDigits(Integer.MAX_VALUE);
            nf.setGroupingUsed(false);
            // Keeping the scale as the minimum number of fraction digits preserves trailing zeros,
            // so 1.50 prints as "1.50" and not "1.5".
            if (!this.stripZeroSuffix && this.appendZeroSuffix) {
                nf.setMinimumFractionDigits(((BigDecimal) value).scale());
            }
            return nf.format(value);
        }
        if (value instanceof Float || value instanceof Double) {
            // This mutates the shared numberFormat instance. copy() clones it so that converters
            // do not share it.
            NumberFormat nf = this.numberFormat;
            nf.setMaximumFractionDigits(Integer.MAX_VALUE);
            nf.setGroupingUsed(false);
            return nf.format(value);
        }
        if (value instanceof DateTime) {
            final DateTime temp = (DateTime) value;
            // Raw dates with tag 0 are printed in UTC. Any trailing run of 'Z' or 'z' in the
            // pattern is replaced by a literal "+00:00". With the default pattern, "...ss.fffzzz"
            // prints as "...ss.fff+00:00".
            if (this.useRawDates && temp.getTag() == 0) {
                final DateTime tmp = temp.toUtc();

                int suffixLength = -1;
                for (int i = format.length() - 1; i >= 0; --i) {
                    final char c = format.charAt(i);
                    if (c == 'Z' || c == 'z') {
                        suffixLength = i;
                    } else {
                        break;
                    }
                }

                String formatWithoutSuffix = tmp.format((suffixLength > -1) ? format.substring(0, suffixLength) : format, false, this.locale);
                if (suffixLength != -1) {
                    return formatWithoutSuffix + "+00:00";
                }
                return formatWithoutSuffix;
            }
            return temp.format(format, false, this.locale);
        }
        if (value instanceof TimeValue) {
            return ((TimeValue) value).toString();
        }
        if (value instanceof LocalDateTime) {
            return DateTimes.format((LocalDateTime) value, format, this.locale);
        }
        if (value instanceof Clob) {
            final Clob obj = (Clob) value;
            final StringBuffer buff = new StringBuffer();
            final char[] chrs = new char[0xFF];
            Reader rdr = null;
            int read = -1;
            try {
                // Read errors are swallowed. The method then falls through to the later checks and
                // finally to the Clob's toString().
                rdr = obj.getCharacterStream();
                while ((read = rdr.read(chrs)) != -1) {
                    buff.append(chrs, 0, read);
                }
                return buff.toString();
            } catch (Exception e) {
            } finally {
                try {
                    if (rdr != null) {
                        rdr.close();
                    }
                } catch (IOException e2) {
                }
            }
        }
        // booleanAsBit writes true as "1" and false as "0". Otherwise Boolean.toString is used.
        if (value instanceof Boolean && this.booleanAsBit) {
            return ((boolean) value) ? "1" : "0";
        }

        if (value instanceof byte[]) {
            return StringUtil.toHex((byte[]) value);
        }

        return value.toString();
    }

    /**
     * Parses the trimmed form first. A result shorter than six characters, or any parse failure,
     * falls back to the untrimmed string. Only year, month and day are kept.
     */
    public DateTime toDate(final String value) throws CodedException2 {
        if (StringUtil.isEmpty(value)) {
            return null;
        }
        try {
            DateTime date;
            try {
                String nstr = trimDateTail(value);
                if (nstr.length() < 6) {
                    throw ErrorBuilder.create(ErrorCategory.CORE,
                                              "Trimmed date is invalid, try parsing without being trimmed in the catch block");
                }
                date = this.parseDateTime(nstr, false, this.dateFormats, true);
            } catch (Exception exd) {
                date = this.parseDateTime(value, false, this.dateFormats, true);
            }
            return new DateTime(date.getYear(), date.getMonth(), date.getDayOfMonth());
        } catch (final Exception e) {
            throw ErrorBuilder
                    .create(ErrorCategory.CORE, "Error convert \'{0}\' value to Date. Details: {1}",
                            new Object[]{value, StringUtil.getMessage(e)});
        }
    }

    /**
     * A value that cannot be parsed as a boolean falls back to the default instead of failing the
     * settings read.
     */
    private static boolean readBoolean(final Attribute2Holder holder, final String key, boolean defaultValue) {
        try {
            return StringUtil.parseBoolean(holder.get(key), defaultValue);
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /**
     * Joins the raw "PreferredDateFormats" string and the list setting with ';', without doubling
     * a separator. "a;b" plus ["c"] gives "a;b;c". Returns null when both are empty.
     */
    private static String[] preferredDateFormats(final Settings settings) {
        final String[] formats = settings.getStrings(DriverProperty.PreferredDateFormats, new String[0]);
        final String formatString = settings.get("PreferredDateFormats");
        final StringBuilder full = new StringBuilder();
        full.append((formatString == null) ? "" : formatString);
        final String[] arr = formats;
        for (final String fmt : arr) {
            if (full.length() > 0 && full.charAt(full.length() - 1) != ';') {
                full.append(";");
            }
            full.append(fmt);
        }
        if (full.length() == 0) {
            return null;
        }
        return StringUtil.split(full.toString(), ";");
    }

    /**
     * Same joining rule as preferredDateFormats, applied to time formats.
     */
    private static String[] preferredTimeFormats(final Settings settings) {
        final String[] formats = settings.getStrings(DriverProperty.PreferredTimeFormats, new String[0]);
        final String formatString = settings.get("PreferredTimeFormats");
        final StringBuilder full = new StringBuilder();
        full.append((formatString == null) ? "" : formatString);
        final String[] arr = formats;
        for (final String fmt : arr) {
            if (full.length() > 0 && full.charAt(full.length() - 1) != ';') {
                full.append(";");
            }
            full.append(fmt);
        }
        if (full.length() == 0) {
            return null;
        }
        return StringUtil.split(full.toString(), ";");
    }

    /**
     * A value that cannot be parsed as an int falls back to the default.
     */
    private static int readInt(final Attribute2Holder holder, final String key, int defaultValue) {
        try {
            return StringUtil.parseInt(holder.get(key), defaultValue);
        } catch (CodedException2 e) {
            return defaultValue;
        }
    }

    /**
     * Cuts a trailing time or suffix from a date string. The scan runs from the end. It stops at
     * 'T', or at a space once two colons have been passed. "yyyy-MM-dd 10:11:12 PM" is cut to
     * "yyyy-MM-dd". If the scan reaches the start, the cut falls at the earliest space seen. A
     * result position of 0 returns the trimmed input unchanged.
     */
    private static String trimDateTail(final String value) {
        int count1 = 0;
        int start = -1;
        String nval2 = value.trim();
        int max = nval2.length() - 1;
        while (max >= 0) {
            final char c = nval2.charAt(max);
            if (c == 'T') {
                break;
            }
            if (c == ':') {
                ++count1;
            } else if (Character.isSpaceChar(c)) {
                if (count1 == 2) {
                    break;
                }
                start = max;
            }
            --max;
        }
        if (max == -1 && start != -1) {
            max = start;
        }
        if (max > 0) {
            return nval2.substring(0, max);
        }
        return nval2;
    }

    /**
     * Non-US locales always use the locale-aware parser. US input tries Integer.parseInt first and
     * then the locale parser. "true" and "false" map to 1 and 0 only after numeric parsing has
     * failed.
     */
    private int parseInt(final String value, final String errorId) throws CodedException2 {
        if (value == null || value.equals("")) {
            return 0;
        }
        try {
            if (!this.locale.equals(defaultLocale)) {
                return StringUtil.parseInt(value, 0, this.locale);
            }
            try {
                return Integer.parseInt(value);
            } catch (Exception e) {
                return StringUtil.parseInt(value, 0, this.locale);
            }
        } catch (RuntimeException e2) {
            if (StringUtil.equalsIgnoreCase(value, "true")) {
                return 1;
            }
            if (StringUtil.equalsIgnoreCase(value, "false")) {
                return 0;
            }
            throw e2;
        }
    }

    /**
     * With the US locale the plain parsers are tried first. BigInteger accepts values beyond the
     * long range, and longValue keeps only the low 64 bits. Other locales, and anything left over,
     * go through a locale-aware double parse that accepts only whole values. "12.0" gives 12,
     * while "12.5" falls through to the true/false check and then an error.
     */
    private long parseLong(final String value, final String errorId) throws CodedException2 {
        if (value == null || value.equals("")) {
            return 0;
        }
        if (this.locale.equals(defaultLocale)) {
            try {
                final long result = Long.parseLong(value);
                return result;
            } catch (Exception e2) {
                try {
                    final BigInteger big = new BigInteger(value);
                    final long result2 = big.longValue();
                    return result2;
                } catch (Exception ex) {
                }
            }
        }
        try {
            double resultd = StringUtil.parseDouble(value, Double.NaN, this.locale);
            if (resultd % 1 == 0) {
                return (long) resultd;
            }
        } catch (Exception e3) {
        }
        if (StringUtil.equalsIgnoreCase(value, "true")) {
            return 1;
        }
        if (StringUtil.equalsIgnoreCase(value, "false")) {
            return 0;
        }
        throw ErrorBuilder.create(ErrorCategory.CORE, errorId, new Object[]{value});
    }

    private boolean parseBoolean(final String value) throws CodedException2 {
        return StringUtil.parseBoolean(value, false);
    }

    /**
     * Parses with the locale-bound DecimalFormat and requires the whole string to be consumed;
     * trailing characters are an error. Empty or whitespace-only input gives zero. "NaN" gives
     * null, because BigDecimal cannot hold it.
     */
    private BigDecimal parseDecimal(String value, int scale) throws CodedException2 {
        ParsePosition pp = null;
        BigDecimal result = null;
        if (value != null) {
            value = value.trim();
        }
        if (value == null || value.equals("")) {
            return BigDecimal.ZERO;
        }
        if (value.equalsIgnoreCase("NaN")) {
            return null;
        }
        // Upper-casing lets a lower-case exponent such as "1e5" match DecimalFormat's "E" symbol.
        value = value.toUpperCase();
        final DecimalFormat df = this.decimalFormat;
        df.setMaximumFractionDigits(Integer.MAX_VALUE);
        df.setParseBigDecimal(true);
        try {
            pp = new ParsePosition(0);
            result = (BigDecimal) df.parse(value, pp);
            // DecimalFormat does not read a '+' in the exponent, so "1E+5" stops at the 'E'. It is
            // retried as "1E5".
            if (pp.getIndex() != value.length()) {
                value = value.replace("E+", "E");
                pp = new ParsePosition(0);
                result = (BigDecimal) df.parse(value, pp);
            }
            // parse with a ParsePosition does not throw: text it could not read (all of it, when
            // it returns null) is raised here, so "true" and "false" reach the branch below.
            if (pp.getIndex() != value.length()) {
                throw new java.text.ParseException(value, pp.getIndex());
            }
        } catch (Exception ex) {
            if (StringUtil.equalsIgnoreCase(value, "true")) {
                result = new BigDecimal(1);
            } else if (StringUtil.equalsIgnoreCase(value, "false")) {
                result = new BigDecimal(0);
            } else {
                throw ErrorBuilder.create(ErrorCategory.CORE, "Error parsing decimal value [{0}].", new Object[]{value});
            }
        }
        return this.roundDecimal(scale, result);
    }

    private double parseDouble(final String value, final int scale) throws CodedException2 {
        if (value == null || value.equals("")) {
            return 0;
        }
        try {
            Double result;
            if (this.locale.equals(defaultLocale)) {
                result = StringUtil.parseDouble(value.toString(), 0d);
            } else {
                result = StringUtil.parseDouble(value.toString(), 0d, this.locale);
            }
            return roundDouble(scale, result);
        } catch (RuntimeException e) {
            if (StringUtil.equalsIgnoreCase(value, "true")) {
                return 1;
            }
            if (StringUtil.equalsIgnoreCase(value, "false")) {
                return 0;
            }
            throw e;
        }
    }

    private float parseFloat(final String value, final int scale) throws CodedException2 {
        if (value == null || value.equals("")) {
            return 0;
        }
        try {
            Float result;
            if (this.locale.equals(defaultLocale)) {
                result = StringUtil.parseFloat(value.toString(), 0f);
            } else {
                result = StringUtil.parseFloat(value.toString(), 0f, this.locale);
            }
            if (scale <= 0 || result.isInfinite() || result.isNaN()) {
                return result;
            }
            // Float.toString is used for the same reason as roundDouble: it rounds the decimal
            // form the user sees, not the binary expansion.
            return new BigDecimal(Float.toString(result.floatValue())).setScale(scale, RoundingMode.HALF_UP).floatValue();
        } catch (RuntimeException e) {
            if (StringUtil.equalsIgnoreCase(value, "true")) {
                return 1;
            }
            if (StringUtil.equalsIgnoreCase(value, "false")) {
                return 0;
            }
            throw e;
        }
    }

    /**
     * BigDecimal.valueOf goes through the shortest decimal string of the double. That makes 2.675
     * at scale 2 round to 2.68 rather than to the binary value's 2.67. Infinity, NaN and scales of
     * zero or less pass through unchanged.
     */
    private static double roundDouble(int scale, Double value) {
        if (scale <= 0 || value.isInfinite() || value.isNaN()) {
            return value;
        }
        BigDecimal tempDecimal = BigDecimal.valueOf(value);
        tempDecimal = tempDecimal.setScale(scale, RoundingMode.HALF_UP);
        return tempDecimal.doubleValue();
    }

    private static float roundFloat(int scale, Float value) {
        if (scale <= 0 || value.isInfinite() || value.isNaN()) {
            return value;
        }
        BigDecimal tempDecimal = BigDecimal.valueOf(value);
        tempDecimal = tempDecimal.setScale(scale, RoundingMode.HALF_UP);
        return tempDecimal.floatValue();
    }

    /**
     * A negative scale leaves the value untouched. A larger target scale pads zeros only when
     * appendZeroSuffix is set, so 1.5 at scale 3 becomes 1.500. A smaller one rounds: 1.245 at
     * scale 2 gives 1.24 half-even or 1.25 half-up.
     */
    private BigDecimal roundDecimal(final int scale, BigDecimal value) {
        if (scale > -1 && value != null) {
            if (scale > value.scale()) {
                if (this.appendZeroSuffix) {
                    value = value.setScale(scale);
                }
            } else {
                value = value.setScale(scale, roundingDigits(this.roundingMode));
            }
        }
        return value;
    }

    private short parseShort(final String value, final String errorId) throws CodedException2 {
        if (value == null || value.equals("")) {
            return 0;
        }
        try {
            if (!this.locale.equals(defaultLocale)) {
                return StringUtil.parseShort(value.toString(), (short) 0, this.locale);
            }
            try {
                return Short.parseShort(value);
            } catch (Exception e) {
                return StringUtil.parseShort(value.toString(), (short) 0, this.locale);
            }
        } catch (RuntimeException e2) {
            if (StringUtil.equalsIgnoreCase(value, "true")) {
                return 1;
            }
            if (StringUtil.equalsIgnoreCase(value, "false")) {
                return 0;
            }
            throw e2;
        }
    }

    /**
     * Non-US locales, and US input that Byte.parseByte rejects, both end in the locale-aware
     * parser, whose errors propagate.
     */
    private byte parseByte(final String value) throws CodedException2 {
        if (value == null || value.equals("")) {
            return 0;
        }
        if (this.locale.equals(defaultLocale)) {
            try {
                final byte result = Byte.parseByte(value);
                return result;
            } catch (Exception e) {
            }
        }
        final byte result = StringUtil.parseByte(value.toString(), (byte) 0, this.locale);
        return result;
    }

    private DateTime parseDateTime(final String value, final boolean preserveNulls,
                                           final String[] format, final boolean dateOnly) throws CodedException2 {
        if (value == null || value.equals("")) {
            return null;
        }
        // Parses a string into a date or timestamp. Empty input yields null. If the pattern-based
        // parse throws, DateValue.parse is tried next. The tag records the kind: 1 means date only
        // and 0 means timestamp. toText and toDateOnly branch on this tag.
        DateTime result;
        try {
            result = this.parseDateWith(value.toString(), preserveNulls, format, dateOnly);
        } catch (Exception e) {
            final DateValue tmp = DateValue.parse(value.toString());
            result = new DateTime(tmp.getDate());
        }
        if (dateOnly) {
            result.setTag(1);
        } else {
            result.setTag(0);
        }
        // Fractional milliseconds beyond fractionScale are truncated, not rounded. With
        // fractionScale 1 the divisor is 10^2, so 456 ms becomes 400 ms. With fractionScale 0 all
        // milliseconds are dropped. Scales of 3 or more, and negative scales, leave the value
        // unchanged.
        if (!dateOnly && this.fractionScale > -1 && this.fractionScale < 3) {
            final int rest = result.getMillisecond() % (int) Math.pow(10, 3 - this.fractionScale);
            result.addMillis(0 - rest);
        }
        return result;
    }

    /**
     * Parses a TIME value. Attempts run in a fixed order and the first non-null result wins:
     * numeric time mode, option-driven text, ISO duration, then patterns. Failures in each step
     * are swallowed. An error is raised only if every step fails.
     */
    private Object parseTimestamp(final String value, final String[] format) throws CodedException2 {
        if (value == null || value.equals("")) {
            return null;
        }
        // In RSB mode the result is a TimeValue. Otherwise it is a DateTime placed on
        // baseTime() and tagged 2, so toText formats it with timeFormat.
        if (this.useRsbTime) {
            TimeValue result = null;
            if (this.timeMode != 0) {
                try {
                    result = parseTimeStamp(value, this.timeMode);
                } catch (Exception ex) {
                }
            }
            if (result == null) {
                try {
                    result = TimeValue.parseWithOptions(value, this.timeConfig);
                } catch (Exception ex2) {
                }
            }
            if (result == null) {
                try {
                    result = parseInterval(value);
                } catch (Exception ex3) {
                }
            }
            if (result == null) {
                try {
                    result = this.parseTimeWith(value.toString(), format);
                } catch (Exception ex4) {
                }
            }
            if (result == null) {
                throw ErrorBuilder.create(ErrorCategory.CORE, "Error parsing date value [{0}].", new Object[]{value});
            }
            return result;
        }
        DateTime result2 = null;
        if (this.timeMode != 0) {
            try {
                result2 = parseTimeOfDay(value, this.baseTime(), this.timeMode);
            } catch (Exception ex5) {
            }
        }
        if (result2 == null) {
            try {
                result2 = parseTimeValue(value, this.baseTime(), this.reportsGmtTime);
            } catch (Exception ex6) {
            }
        }
        if (result2 == null) {
            try {
                result2 = parseDuration(value, this.baseTime());
            } catch (Exception ex7) {
            }
        }
        if (result2 == null) {
            throw ErrorBuilder.create(ErrorCategory.CORE, "Error parsing date value [{0}].", new Object[]{value});
        }
        result2.setTag(2);
        return result2;
    }

    /**
     * The configured binaryFormat picks the decoding: BASE64, HEXTEXT, or raw ISO-8859-1, where
     * each char from 0 to 255 becomes one byte.
     */
    private byte[] parseBinary(final String value) throws CodedException2 {
        if (value == null) {
            return null;
        }
        if (StringUtil.equalsIgnoreCase("BASE64", this.binaryFormat)) {
            return StringUtil.decodeBase64Bytes(value);
        }
        if (StringUtil.equalsIgnoreCase("HEXTEXT", this.binaryFormat)) {
            return StringUtil.hexDecode(StringUtil.getBytes(value, "ISO-8859-1"));
        }
        return StringUtil.getBytes(value, "ISO-8859-1");
    }

    public UUID parseUuid(final String value) throws Exception {
        return UUID.fromString(value);
    }

    public LocalDateTime parseLocalDateTime(final String value) throws Exception {
        return DateTimes.parse(value, this.dateFormats, this.locale);
    }

    private DateTime parseDateWith(final String value, boolean preserveNulls, final String[] format,
                                           final boolean dateOnly) throws CodedException2 {
        DateTime result = null;
        // On the client or other side, a short string with no colon (ten characters or fewer, such
        // as a bare date) is parsed as if preserveNulls were set when GMT dates are in use.
        // Date-only parsing is never affected.
        if (!dateOnly && this.useGmtForDates &&
            (this.side == Side.Client || this.side == Side.Other) &&
            !StringUtil.isEmpty(value) &&
            value.length() <= 10 && value.indexOf(':') == -1) {
            preserveNulls = true;
        }
        // Pattern parse failures are swallowed so that the generic parse always gets a turn.
        // Errors from parse propagate to the caller.
        try {
            result = DateTime
                    .parseWithPatterns(value, format, preserveNulls, this.preferNetFormat, true, this.locale,
                                       dateOnly, this.checkNumericDateRanges);
        } catch (Exception e) {
        }
        if (result == null) {
            result = DateTime.parse(value, preserveNulls, this.locale);
        }

        return result;
    }

    private TimeValue parseTimeWith(final String value, final String[] format) throws CodedException2 {
        TimeValue tmp = null;
        try {
            tmp = TimeValue.parseWithPatterns(value.toString(), format, this.preferNetTimeFormat, true, this.locale);
        } catch (Exception e) {
        }
        if (tmp == null) {
            tmp = TimeValue.parseAny(value.toString(), this.locale);
        }
        return tmp;
    }

    /**
     * Lazily replaces any negative value with EPOCH_TICKS and caches it.
     */
    public long baseTime() {
        if (this.baseTime < 0) {
            this.baseTime = EPOCH_TICKS;
        }
        return this.baseTime;
    }

    /**
     * Expects the "MMM/dd/yyyy" pattern. Returns -1 for empty or unparsable input.
     */
    private static long parseBaseDate(final String value) {
        if (StringUtil.isEmpty(value)) {
            return -1;
        }
        try {
            final DateTime r = DateTime.parse(value, "MMM/dd/yyyy");
            return r.getTicks();
        } catch (CodedException2 ex) {
            return -1;
        }
    }

    /**
     * Parses time text such as "[d.]h:m[:s[.f]] [am|pm|offset]" into ticks added to baseTicks. One
     * tick is 100 ns, so a second is 10,000,000 ticks and a millisecond is 10,000. The codes 58,
     * 46 and 84 are the characters ':', '.' and 'T'.
     */
    public static DateTime parseTimeValue(final String input, final long baseTicks,
                                                  boolean preferHoursOnly) throws CodedException2 {
        if (StringUtil.isEmpty(input)) {
            return new DateTime(baseTicks);
        }
        final int length = input.length();
        int pos = 0;
        String timeAP = null;
        final int indexC = input.indexOf(58);
        if (indexC == -1) {
            throw ErrorBuilder.create(ErrorCategory.CORE, "Error parsing date value [{0}].", new Object[]{input});
        }
        pos = indexC + 1;
        int indexDot = input.indexOf(46);
        // A '.' after the first colon is a fraction separator, not a day separator, so it is
        // ignored here.
        if (indexDot > indexC) {
            indexDot = -1;
        }
        int indexC2 = input.indexOf(58, pos);
        if (indexC2 > -1) {
            pos = indexC2 + 1;
        }
        int indexMS = -1;
        int indexHS = -1;
        while (pos < length) {
            final char c = input.charAt(pos);
            if (c == '.') {
                indexMS = pos;
            } else {
                if (c == ' ' || c < '0' || c > '9') {
                    break;
                }
            }
            ++pos;
        }
        // With only one colon, the digits after it end the second field. With two colons, they end
        // the third field.
        if (indexMS == -1) {
            if (indexC2 == -1) {
                indexC2 = pos;
            } else {
                indexMS = pos;
            }
        } else {
            indexHS = pos;
        }
        while (pos < length && input.charAt(pos) == ' ') {
            ++pos;
        }
        // 43 is '+' and 45 is '-'. A leading sign before the trailing text decides the direction
        // of the offset applied below.
        int coefficient = 43;
        if (pos < length) {
            if (input.charAt(pos) == '-') {
                coefficient = 45;
                ++pos;
            } else if (input.charAt(pos) == '+') {
                ++pos;
            }
        }
        if (pos < length) {
            timeAP = input.substring(pos, length);
        }
        pos = 0;
        final int idx = input.indexOf(84);
        // A 'T' before the first colon marks an ISO date/time separator, so parsing of the time
        // starts just after it.
        if (idx > 0 && idx < indexC) {
            pos = idx + 1;
        }
        String day = null;
        String hour = null;
        // Each of these holds the unit one step below its name: "hour" holds minutes, "minute"
        // holds seconds and "second" holds milliseconds. Take "1.02:03:04.5": day is 1, tmpHour is
        // 02, hour is 03, minute is 04 and second is "500".
        String minute = null;
        String second = null;
        if (indexDot > 0) {
            day = input.substring(pos, indexDot);
            pos = indexDot + 1;
        }
        String tmpHour = input.substring(pos, indexC);
        final int indexS = tmpHour.lastIndexOf(" ");
        if (indexS > -1) {
            tmpHour = tmpHour.substring(indexS + 1);
        }
        pos = indexC + 1;
        if (indexC2 > 0) {
            hour = input.substring(pos, indexC2);
            pos = indexC2 + 1;
        }
        if (indexMS > 0) {
            minute = input.substring(pos, indexMS);
            pos = indexMS + 1;
        }
        // The fraction is right-padded or cut to three digits, so ".5" becomes 500 ms and ".1234"
        // becomes 123 ms.
        if (indexHS > 0) {
            String ms = input.substring(pos, indexHS);
            final char[] arr = new char[3];
            for (int i = 0; i < 3; ++i) {
                if (i < ms.length()) {
                    arr[i] = ms.charAt(i);
                } else {
                    arr[i] = '0';
                }
            }
            second = String.valueOf(arr);
        }
        try {
            final int dayx = (day == null) ? 0 : Integer.parseInt(day);
            int houri = Integer.parseInt(tmpHour);
            // Days are folded into hours. Hours modulo 24 go into ticks and whole days are added
            // with addDays. For "1.02:03:04.5" houri is 26, giving 2 h 3 m 4.5 s past the base
            // plus one day.
            houri += dayx * 24;
            final int houryz = (hour == null) ? 0 : Integer.parseInt(hour);
            final int minixz = (minute == null) ? 0 : Integer.parseInt(minute);
            final int msixz = (second == null) ? 0 : Integer.parseInt(second);
            long ticks = (houri % 24) * 10000000L * 3600L + houryz * 10000000L * 60L + minixz * 10000000L +
                         msixz * 10000L + baseTicks;
            DateTime cn = new DateTime(ticks, false, true);
            cn.addDays(houri / 24);
            // Trailing text is only interpreted when preferHoursOnly is set, and the caller passes
            // reportsGmtTime for that flag. "pm" adds 12 hours and "am" changes nothing. Any other
            // text is read as an offset of up to four digits, with colons removed and zeros padded
            // on the right. "05:30" shifts by 5 h 30 m, and "Z" shifts by zero.
            if (preferHoursOnly && !StringUtil.isEmpty(timeAP)) {
                if (StringUtil.equalsIgnoreCase("pm", timeAP)) {
                    cn.addHours(12);
                } else if (!StringUtil.equalsIgnoreCase("am", timeAP)) {
                    if (StringUtil.equalsIgnoreCase("z", timeAP)) {
                        timeAP = "0000";
                    }
                    timeAP = StringUtil.replace(timeAP, ":", "");
                    // An offset longer than four digits, after colons are removed, is rejected
                    // rather than cut short.
                    if (timeAP.length() > 4) {
                        throw ErrorBuilder.create(ErrorCategory.CORE, "Error parsing date value [{0}].",
                                                  new Object[]{input});
                    }
                    final char[] arr2 = new char[4];
                    for (int j = 0; j < 4; ++j) {
                        if (j < timeAP.length()) {
                            arr2[j] = timeAP.charAt(j);
                        } else {
                            arr2[j] = '0';
                        }
                    }
                    timeAP = String.valueOf(arr2);
                    int hourz = Integer.parseInt(timeAP.substring(0, 2));
                    int minutez = Integer.parseInt(timeAP.substring(2, 4));
                    // A leading '-' negates both the hour and the minute part of the offset.
                    if (coefficient == 45) {
                        hourz = -hourz;
                        minutez = -minutez;
                    }
                    cn = cn.shiftByOffset(hourz, minutez, 0);
                }
            }
            return cn;
        } catch (Exception e) {
            throw ErrorBuilder.createFromException(ErrorCategory.CORE, e, "Error parsing date value [{0}].",
                                                   new Object[]{input});
        }
    }

    /**
     * Reads the value as a whole number. Mode 1 treats it as 100 ns ticks since 1/1/1. Mode 2
     * treats it as Unix milliseconds. Non-numeric text returns null so the next parser can try.
     */
    private static DateTime parseTimeOfDay(final String value, final long baseTicks, final int timemode) throws CodedException2 {
        long result;
        try {
            result = Long.parseLong(value);
        } catch (NumberFormatException e) {
            return null;
        }
        if (1 == timemode) {
            DateTime riqi = new DateTime(1, 1, 1, 0, 0, 0);
            riqi.addMillis(result / 10000L);
            return riqi;
        } else if (2 == timemode) {
            return DateTime.fromUnixMillis(result, true);
        } else {
            return null;
        }
    }

    /**
     * Mode 1 example: 36,610,000,000 ticks is 3,661,000 ms, which gives 1 h 1 m 1 s 0 ms. Hours
     * are not reduced modulo 24. Mode 2 goes through java.sql.Time, so it uses Unix milliseconds.
     */
    private static TimeValue parseTimeStamp(final String value, final int timemode) throws CodedException2 {
        long result;
        try {
            result = Long.parseLong(value);
        } catch (NumberFormatException e) {
            return null;
        }
        if (1 == timemode) {
            long milisec = result / 10000L;
            return TimeValue.fromHmsMillis((int) ((milisec / 1000) / 3600), (int) ((milisec / 1000) % 3600) / 60,
                                           (int) ((milisec / 1000) % 3600) % 60, (int) (milisec % 1000));
        } else if (2 == timemode) {
            return TimeValue.fromTime(new Time(result));
        } else {
            return null;
        }
    }

    /**
     * Only the hour, minute, second and millisecond fields of the ISO duration are used. Hours of
     * 24 or more roll into extra days on top of baseTicks.
     */
    private static DateTime parseDuration(final String input, final long baseTicks) throws CodedException2 {
        int[] duration = splitDuration(input);
        int hour = duration[4];
        int min = duration[5];
        int sec = duration[6];
        int mil = duration[7];
        final long ticks = (hour % 24) * 10000000L * 3600L + min * 10000000L * 60L +
                           sec * 10000000L + mil * 10000L + baseTicks;
        DateTime cn = new DateTime(ticks, false, true);
        cn.addDays(hour / 24);
        return cn;
    }

    private static TimeValue parseInterval(final String input) throws CodedException2 {
        int[] duration = splitDuration(input);
        return TimeValue.fromHmsMillis(duration[4], duration[5], duration[6], duration[7]);
    }

    /**
     * Matching compares against Locale.toString after replacing '-' with '_', ignoring case, so
     * "en-US" matches en_US. "Current" gives the JVM default. An unknown name raises an error, and
     * an empty name returns the fallback.
     */
    public static Locale parseLocale(final String name)  throws CodedException2 {
        return parseLocaleOr(name, Locale.getDefault());
    }

    public static Locale parseLocaleUs(final String name)  throws CodedException2 {
        return parseLocaleOr(name, Locale.US);
    }

    private static Locale parseLocaleOr(final String name, Locale defaultLocale)  throws CodedException2 {
        if (!StringUtil.isEmpty(name)) {
            if (name.equalsIgnoreCase("Current")) {
                return Locale.getDefault();
            } else {
                final String tmpName = name.replace("-", "_");
                final Locale[] locales = Locale.getAvailableLocales();
                for (final Locale lc : locales) {
                    if (tmpName.equalsIgnoreCase(lc.toString())) {
                        return lc;
                    }
                }
                throw ErrorBuilder
                        .create(ErrorCategory.CORE, "The culture setting [{0}] is not supported.", new Object[]{tmpName});
            }
        }
        return defaultLocale;
    }

    /**
     * Parses an ISO 8601 duration such as "P1DT2H30M1.25S" into {sign, year, month, day, hour,
     * minute, second, ms}. Input must start with "P" or "-P" after trimming and upper-casing.
     * Otherwise it fails.
     */
    private static int[] splitDuration(final String value) throws CodedException2 {
        if (StringUtil.isEmpty(value)) {
            throw ErrorBuilder.create(ErrorCategory.CORE, "Error parsing date value [{0}].", new Object[]{""});
        }
        final String tmp = value.trim().toUpperCase();
        if (!tmp.startsWith("P") && !tmp.startsWith("-P")) {
            throw ErrorBuilder.create(ErrorCategory.CORE, "Error parsing date value [{0}].", new Object[]{value});
        }
        boolean sign = false;
        int year = 0;
        int month = 0;
        int day = 0;
        int hour = 0;
        int minute = 0;
        int second = 0;
        int milliSeconds = 0;
        boolean afterT = false;
        final StringBuilder intStr = new StringBuilder();
        final char[] charArray = tmp.toCharArray();
        for (final char c : charArray) {
            switch (c) {
                case '-':
                    sign = true;
                    break;
                case 'P':
                    break;
                case 'Y':
                    year = Integer.parseInt(intStr.toString());
                    intStr.delete(0, intStr.length());
                    break;
                // 'M' means months before the 'T' separator and minutes after it, so "P1M" is one
                // month while "PT1M" is one minute.
                case 'M':
                    if (!afterT) {
                        month = Integer.parseInt(intStr.toString());
                        intStr.delete(0, intStr.length());
                        break;
                    }
                    minute = Integer.parseInt(intStr.toString());
                    intStr.delete(0, intStr.length());
                    break;
                case 'D':
                    day = Integer.parseInt(intStr.toString());
                    intStr.delete(0, intStr.length());
                    break;
                case 'T':
                    afterT = true;
                    break;
                case 'H':
                    hour = Integer.parseInt(intStr.toString());
                    intStr.delete(0, intStr.length());
                    break;
                case 'S':
                    final String tempss = intStr.toString();
                    final int idx = tempss.indexOf(".");
                    // Fractional seconds become whole milliseconds by truncation, so "1.25S" gives
                    // 1 s 250 ms and "1.2349S" gives 234 ms.
                    if (idx > -1) {
                        second = Integer.parseInt(tempss.substring(0, idx));
                        final String fraction = "0" + tempss.substring(idx, tempss.length());
                        milliSeconds = (int) (1000 * Double.parseDouble(fraction));
                    } else {
                        second = Integer.parseInt(tempss);
                    }
                    intStr.delete(0, intStr.length());
                    break;
                // Digits (and any other characters) accumulate until a unit letter consumes them.
                // A unit letter with no digits before it makes Integer.parseInt throw.
                default:
                    intStr.append(c);
                    break;
            }
        }
        return new int[]{sign ? 1 : 0, year, month, day, hour, minute, second, milliSeconds};
    }

    public Object toBigDecimal(final Object input, final BigDecimal defaultValue) throws Exception {
        return this.toBigDecimalAt(input, defaultValue, -1);
    }

    public Object toBigDecimalAt(final Object input, final BigDecimal defaultValue, final int scale) throws Exception {
        if (input == null) {
            return defaultValue;
        }
        if (input instanceof String) {
            return this.convertString(input.toString(), Types.DECIMAL, scale);
        }
        return this.toBigDecimalScale(input, scale);
    }

    /**
     * Boolean returns 1 or 0 without rounding. Byte, Time and Date pass through a double, which is
     * exact for Byte but can lose digits for Time and Date values beyond 2^53.
     */
    public BigDecimal toBigDecimalScale(final Object input, final int scale) throws Exception {
        BigDecimal result = null;
        if (input instanceof BigDecimal) {
            result = (BigDecimal) input;
        } else if (input instanceof DateTime) {
            result = BigDecimal.valueOf(((DateTime) input).getTicks());
        }
        if (input instanceof Double) {
            result = BigDecimal.valueOf((Double) input);
        } else if (input instanceof Float) {
            result = BigDecimal.valueOf((Float) input);
        } else if (input instanceof Integer) {
            result = BigDecimal.valueOf((Integer) input);
        } else if (input instanceof Long) {
            result = BigDecimal.valueOf((Long) input);
        } else if (input instanceof Short) {
            result = BigDecimal.valueOf((Short) input);
        } else if (input instanceof Byte) {
            result = BigDecimal.valueOf((double) ((Byte) input).byteValue());
        } else if (input instanceof Boolean) {
            return (((Boolean) input) ? BigDecimal.ONE : BigDecimal.ZERO);
        } else if (input instanceof Time) {
            result = BigDecimal.valueOf((double) ((Time) input).getTime());
        } else if (input instanceof Date) {
            result = BigDecimal.valueOf((double) ((Date) input).getTime());
        }
        if (result != null) {
            return roundDecimal(scale, result);
        }
        throw ErrorBuilder.create(ErrorCategory.CORE,
                                  RemotingMessages.format("It doesn't support to convert the '{0}' to '{1}'.", input.getClass().toString(), "Decimal"));
    }

    public Object toDouble(final Object input, final double defaultValue) throws Exception {
        return this.toDoubleAt(input, defaultValue, 0);
    }

    public Object toDoubleAt(final Object input, final double defaultValue, final int scale)
            throws Exception {
        if (input == null) {
            return defaultValue;
        }
        if (input instanceof String) {
            return this.convertString(input.toString(), Types.DOUBLE, scale);
        }
        return this.toDoubleScale(input, scale);
    }

    /**
     * Boolean skips rounding. Every other accepted type is rounded to the scale by roundDouble.
     */
    public double toDoubleScale(final Object input, final int scale) throws Exception {
        Double result = null;
        if (input instanceof Double) {
            result = (Double) input;
        } else if (input instanceof DateTime) {
            result = (double) ((DateTime) input).getTicks();
        } else if (input instanceof BigDecimal) {
            result = ((BigDecimal) input).doubleValue();
        } else if (input instanceof Float) {
            result = (double) ((Float) input);
        } else if (input instanceof Integer) {
            result = (double) ((Integer) input);
        } else if (input instanceof Long) {
            result = (double) ((Long) input);
        } else if (input instanceof Short) {
            result = (double) ((Short) input);
        } else if (input instanceof Byte) {
            result = (double) ((Byte) input);
        } else if (input instanceof Boolean) {
            return (((Boolean) input) ? 1.0d : 0.0d);
        } else if (input instanceof Time) {
            result = (double) ((Time) input).getTime();
        } else if (input instanceof Date) {
            result = (double) ((Date) input).getTime();
        }
        if (result != null) {
            return roundDouble(scale, result);
        }
        throw ErrorBuilder.create(ErrorCategory.CORE,
                                  RemotingMessages.format("It doesn't support to convert the '{0}' to '{1}'.", input.getClass().toString(), "Double"));
    }

    public Object toFloat(final Object input, final float defaultValue) throws Exception {
        return this.toFloatAt(input, defaultValue, 0);
    }

    public Object toFloatAt(final Object input, final float defaultValue, final int scale) throws Exception {
        if (input == null) {
            return defaultValue;
        }
        if (input instanceof String) {
            return this.convertString(input.toString(), Types.FLOAT, scale);
        }
        return this.toFloatScale(input, scale);
    }

    /**
     * Long and tick values convert to float with only 24 bits of precision, so large values lose
     * their low digits.
     */
    public float toFloatScale(final Object input, final int scale) throws Exception {
        Float result = null;
        if (input instanceof Float) {
            result = (Float) input;
        } else if (input instanceof DateTime) {
            result = (float) ((DateTime) input).getTicks();
        } else if (input instanceof BigDecimal) {
            result = ((BigDecimal) input).floatValue();
        } else if (input instanceof Double) {
            result = (float) ((Double) input).doubleValue();
        } else if (input instanceof Short) {
            result = (float) (short) input;
        } else if (input instanceof Integer) {
            result = (float) (int) input;
        } else if (input instanceof Long) {
            result = (float) (long) input;
        } else if (input instanceof Byte) {
            result = (float) ((byte) input);
        } else if (input instanceof Time) {
            result = (float) ((Time) input).getTime();
        } else if (input instanceof Date) {
            result = (float) ((Date) input).getTime();
        } else if (input instanceof Boolean) {
            return (((boolean) input) ? 1 : 0);
        }
        if (result != null) {
            return roundFloat(scale, result);
        }
        throw ErrorBuilder.create(ErrorCategory.CORE,
                                  RemotingMessages.format("It doesn't support to convert the '{0}' to '{1}'.", input.getClass().toString(), "Float"));
    }

    public Object toInt(final Object input, final int defaultValue) throws Exception {
        if (input == null) {
            return defaultValue;
        } else if (input instanceof String) {
            return this.convertString(input.toString(), Types.INTEGER, 0);
        } else if (input instanceof Integer) {
            return input;
        }
        return this.toIntValue(input);
    }

    /**
     * Narrowing casts keep the low-order bits. Floating values are cast directly, which truncates
     * toward zero and saturates at the int range.
     */
    public int toIntValue(final Object input) throws Exception {
        if (input instanceof DateTime) {
            return (int) ((DateTime) input).getTicks();
        }
        if (input instanceof BigDecimal) {
            return ((BigDecimal) input).intValue();
        }
        if (input instanceof Double) {
            return (int) (double) ((Double) input);
        }
        if (input instanceof Float) {
            return (int) (float) ((Float) input);
        }
        if (input instanceof Long) {
            return (int) (long) ((Long) input);
        }
        if (input instanceof Short) {
            return (short) input;
        }
        if (input instanceof Byte) {
            return (byte) input;
        }
        if (input instanceof Time) {
            return (int) ((Time) input).getTime();
        }
        if (input instanceof Date) {
            return (int) ((Date) input).getTime();
        }
        if (input instanceof Boolean) {
            return (((boolean) input) ? 1 : 0);
        }
        throw ErrorBuilder.create(ErrorCategory.CORE,
                                  RemotingMessages.format("It doesn't support to convert the '{0}' to '{1}'.", input.getClass().toString(), "Integer"));
    }

    public Object toLong(final Object input, final long defaultValue) throws Exception {
        if (input == null) {
            return defaultValue;
        } else if (input instanceof String) {
            return this.convertString(input.toString(), Types.BIGINT, 0);
        } else if (input instanceof Long) {
            return input;
        }
        return this.toLongValue(input);
    }

    /**
     * Tick-based DateTime values return their raw ticks, while Date and Time return
     * milliseconds.
     */
    public long toLongValue(final Object input) throws Exception {
        if (input instanceof DateTime) {
            return ((DateTime) input).getTicks();
        }
        if (input instanceof BigDecimal) {
            return ((BigDecimal) input).longValue();
        }
        if (input instanceof Double) {
            return (long) (double) ((Double) input);
        }
        if (input instanceof Float) {
            return (long) (float) ((Float) input);
        }
        if (input instanceof Integer) {
            return (int) input;
        }
        if (input instanceof Short) {
            return (short) input;
        }
        if (input instanceof Byte) {
            return (byte) input;
        }
        if (input instanceof Time) {
            return ((Time) input).getTime();
        }
        if (input instanceof Date) {
            return ((Date) input).getTime();
        }
        if (input instanceof Boolean) {
            return (((boolean) input) ? 1 : 0);
        }
        throw ErrorBuilder.create(ErrorCategory.CORE,
                                  RemotingMessages.format("It doesn't support to convert the '{0}' to '{1}'.", input.getClass().toString(), "LONG"));
    }

    public Object toShort(final Object input, final short defaultValue) throws Exception {
        if (input == null) {
            return defaultValue;
        }
        if (input instanceof String) {
            return this.convertString((String) input, Types.SMALLINT, 0);
        }
        if (input instanceof Short) {
            return input;
        }
        return this.toShortValue(input);
    }

    public short toShortValue(final Object input) throws Exception {
        if (input instanceof DateTime) {
            return (short) ((DateTime) input).getTicks();
        }
        if (input instanceof BigDecimal) {
            return ((BigDecimal) input).shortValue();
        }
        if (input instanceof Double) {
            return (short) (double) ((Double) input);
        }
        if (input instanceof Float) {
            return (short) (float) ((Float) input);
        }
        if (input instanceof Integer) {
            return (short) (int) ((Integer) input);
        }
        if (input instanceof Long) {
            return (short) (long) ((Long) input);
        }
        if (input instanceof Byte) {
            return (short) (byte) ((Byte) input);
        }
        if (input instanceof Time) {
            return (short) ((Time) input).getTime();
        }
        if (input instanceof Date) {
            return (short) ((Date) input).getTime();
        }
        if (input instanceof Boolean) {
            return (short) ((((boolean) input) ? 1 : 0));
        }
        throw ErrorBuilder.create(ErrorCategory.CORE,
                                  RemotingMessages.format("It doesn't support to convert the '{0}' to '{1}'.", input.getClass().toString(), "SHORT"));
    }

    public Object toByte(final Object input, final byte defaultValue) throws Exception {
        if (input == null) {
            return defaultValue;
        }
        if (input instanceof String) {
            return this.convertString(input.toString(), Types.TINYINT, 0);
        }
        if (input instanceof Byte) {
            return input;
        }
        return this.toByteValue(input);
    }

    public byte toByteValue(final Object input) throws Exception {
        if (input instanceof DateTime) {
            return (byte) ((DateTime) input).getTicks();
        }
        if (input instanceof BigDecimal) {
            return ((BigDecimal) input).byteValue();
        }
        if (input instanceof Integer) {
            return (byte) (int) ((Integer) input);
        }
        if (input instanceof Double) {
            return (byte) (double) ((Double) input);
        }
        if (input instanceof Float) {
            return (byte) (float) ((Float) input);
        }
        if (input instanceof Long) {
            return (byte) (long) ((Long) input);
        }
        if (input instanceof Short) {
            return (byte) (short) ((Short) input);
        }
        if (input instanceof Time) {
            return (byte) ((Time) input).getTime();
        }
        if (input instanceof Date) {
            return (byte) ((Date) input).getTime();
        }
        if (input instanceof Boolean) {
            return (byte) (((boolean) input) ? 1 : 0);
        }
        throw ErrorBuilder.create(ErrorCategory.CORE,
                                  RemotingMessages.format("It doesn't support to convert the '{0}' to '{1}'.", input.getClass().toString(), "BYTE"));
    }

    /**
     * A single Byte becomes a one-element array. Strings are decoded according to binaryFormat.
     */
    public Object toBinary(final Object input, final byte[] defaultValue) throws Exception {
        if (input == null) {
            return defaultValue;
        }
        if (input instanceof String) {
            return this.convertString(input.toString(), Types.BINARY, 0);
        }
        if (input instanceof byte[]) {
            return input;
        }
        if (input instanceof Byte) {
            return new byte[]{(byte) input};
        }
        throw ErrorBuilder.create(ErrorCategory.CORE,
                                  RemotingMessages.format("It doesn't support to convert the '{0}' to '{1}'.", input.getClass().toString(), "BINARY"));
    }

    /**
     * A null charset falls back to the JVM default charset.
     */
    public byte[] toBytes(final Object input, final Charset charset, final byte[] defaultValue) throws Exception {
        if (input == null) {
            return defaultValue;
        }
        if (input instanceof byte[]) {
            return (byte[]) input;
        }
        if (input instanceof String) {
            Charset cs = charset;
            if (cs == null) {
                cs = Charset.defaultCharset();
            }
            return ((String) input).getBytes(cs);
        }
        throw FunctionErrorMessages
                .newException("sql:function", "Unable to cast [{0}] to a binary.", new Object[]{input.toString()});
    }

    public boolean toBoolean(final Object input, final boolean defaultValue) throws Exception {
        if (input == null) {
            return defaultValue;
        }
        if (input instanceof String) {
            final Object value = this.convertString(input.toString(), Types.BOOLEAN, 0);
            return value == null ? defaultValue : (Boolean) value;
        }
        if (input instanceof Boolean) {
            return (Boolean) input;
        }
        return this.toBooleanValue(input);
    }

    /**
     * Any non-zero numeric value is true. Decimals are compared after conversion to double.
     */
    public boolean toBooleanValue(final Object input) throws Exception {
        if (input instanceof DateTime) {
            return ((DateTime) input).getTicks() != 0L;
        }
        if (input instanceof BigDecimal) {
            return Double.compare(((BigDecimal) input).doubleValue(), 0) != 0;
        }
        if (input instanceof Double) {
            return Double.compare((double) input, 0) != 0;
        }
        if (input instanceof Float) {
            return Float.compare((float) input, 0) != 0;
        }
        if (input instanceof Integer) {
            return 0 != ((int) input);
        }
        if (input instanceof Short) {
            return 0 != ((short) input);
        }
        if (input instanceof Byte) {
            return 0 != ((byte) input);
        }
        if (input instanceof Long) {
            return 0L != (long) input;
        }
        if (input instanceof Time) {
            return 0L != ((Time) input).getTime();
        }
        if (input instanceof Date) {
            return 0L != ((Date) input).getTime();
        }
        throw ErrorBuilder.create(ErrorCategory.CORE,
                                  RemotingMessages.format("It doesn't support to convert the '{0}' to '{1}'.", input.getClass().toString(), "Boolean"));
    }

    public Object toDate(final Object input, final DateTime defaultValue)
            throws Exception {
        return this.toDateWith(input, defaultValue, false);
    }

    /**
     * Numbers are read as ticks. preserveNull is inverted before being passed on to fromTicks. A
     * TimeValue is placed on 1/1/1 with tag 0.
     */
    public Object toDateWith(final Object input, final DateTime defaultValue,
                             final boolean preserveNull) throws Exception {
        if (input == null) {
            return defaultValue;
        }
        if (input instanceof String) {
            return this.convertStringTo((String) input, Types.TIMESTAMP, 0, preserveNull);
        }
        if (input instanceof DateTime) {
            return input;
        }
        if (input instanceof TimeValue) {
            final TimeValue tvalue = (TimeValue) input;
            final DateTime cv =
                    new DateTime(1, 1, 1, tvalue.getHour(), tvalue.getMinute(), tvalue.getSecond(),
                                         tvalue.getFraction());
            cv.setTag(0);
            return cv;
        }
        if (input instanceof Float || input instanceof Double || input instanceof Integer ||
            input instanceof Short || input instanceof Byte || input instanceof Long) {
            return DateTime.fromTicks((long) this.toLong(input, 0L), !preserveNull);
        }
        if (input instanceof Time) {
            return DateTime.fromTicks(((Time) input).getTime(), !preserveNull);
        }
        if (input instanceof Date) {
            return new DateTime((Date) input);
        }
        if (input instanceof LocalDateTime) {
            return fromLocalDateTime((LocalDateTime) input);
        }
        throw ErrorBuilder.create(ErrorCategory.CORE,
                                  RemotingMessages.format("It doesn't support to convert the '{0}' to '{1}'.", input.getClass().toString(), "Date"));
    }

    /**
     * A date already tagged 1 is returned as is. Any other date is rebuilt from its year, month
     * and day, which drops the time.
     */
    public Object toDateOnly(final Object input, final DateTime defaultValue)
            throws Exception {
        if (input == null) {
            return defaultValue;
        }
        if (input instanceof String) {
            return this.convertString((String) input, Types.DATE, 0);
        }
        if (input instanceof DateTime) {
            final DateTime src = (DateTime) input;
            if (src.getTag() == 1) {
                return src;
            }
            return new DateTime(src.getYear(), src.getMonth(), src.getDayOfMonth());
        }
        throw ErrorBuilder.create(ErrorCategory.CORE,
                                  RemotingMessages.format("It doesn't support to convert the '{0}' to '{1}'.", input.getClass().toString(), "Date"));
    }

    /**
     * Numbers are passed to DateTime unchanged, with no tick or millisecond scaling here.
     */
    public Object toDateTime(final Object input, final DateTime defaultValue)
            throws Exception {
        if (input == null) {
            return defaultValue;
        }
        if (input instanceof String) {
            return this.convertString((String) input, Types.TIME, 0);
        }
        if (input instanceof DateTime || input instanceof TimeValue) {
            return input;
        }
        if (input instanceof Float || input instanceof Double || input instanceof Integer ||
            input instanceof Short || input instanceof Byte || input instanceof Long) {
            final long td = (long) this.toLong(input, 0L);
            return new DateTime(td);
        }
        if (input instanceof Time) {
            return new DateTime(((Time) input).getTime());
        }
        if (input instanceof Date) {
            return new DateTime((Date) input);
        }
        throw ErrorBuilder.create(ErrorCategory.CORE,
                                  RemotingMessages.format("It doesn't support to convert the '{0}' to '{1}'.", input.getClass().toString(), "Date"));
    }

    /**
     * Sixteen bytes are read big-endian: the first eight form the most significant half and the
     * last eight the least significant. Other lengths fall through to the error. A null input also
     * reaches that error and fails on getClass.
     */
    public Object toUuid(final Object input) throws Exception {
        if (input instanceof String) {
            return this.parseUuid((String) input);
        }
        if (input instanceof UUID) {
            return input;
        }
        if (input instanceof byte[] && ((byte[]) input).length == 16) {
            final byte[] first = (byte[]) input;
            long msb = 0;
            long lsb = 0;
            for (int i = 0; i < 8; ++i) {
                msb = (msb << 8) | (first[i] & 0xFF);
            }
            for (int i = 8; i < 16; ++i) {
                lsb = (lsb << 8) | (first[i] & 0xFF);
            }
            return new UUID(msb, lsb);
        }
        throw ErrorBuilder.create(ErrorCategory.CORE,
                                  RemotingMessages.format("It doesn't support to convert the '{0}' to '{1}'.", input.getClass().toString(), "UUID"));
    }

    /**
     * Strings pass through unchanged. Other values are formatted by toText with the type-specific
     * format.
     */
    public String toStringOr(final Object input, final String defaultValue) throws Exception {
        if (input == null) {
            return defaultValue;
        }
        if (input instanceof String) {
            return (String) this.convertString((String) input, Types.VARCHAR, 0);
        }
        return this.toText(input);
    }

    private Object toLocalDateTime(final Object input) throws Exception {
        if (input == null) {
            return null;
        }
        if (input instanceof String) {
            return this.convertString((String) input, 132183, 0);
        }
        if (input instanceof LocalDateTime) {
            return input;
        }
        throw ErrorBuilder.create(ErrorCategory.CORE,
                                  RemotingMessages.format("It doesn't support to convert the '{0}' to '{1}'.", input.getClass().toString(), "LocalDateTime"));
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.copy();
    }

    static {
        // Gives the prototype its locale and formats. copy() clones both formats and would fail if
        // they were null.
        DatabaseValueConverter.instance.locale = DatabaseValueConverter.defaultLocale;
        DatabaseValueConverter.instance.decimalFormat = (DecimalFormat) DecimalFormat.getInstance(DatabaseValueConverter.instance.locale);
        DatabaseValueConverter.instance.numberFormat = NumberFormat.getInstance(DatabaseValueConverter.instance.locale);
    }
}
