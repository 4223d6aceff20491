/*
 * Holds one process-wide table that maps SQL function names to the Routine objects that run them.
 * The table is built on the first call to getFunctions, and that same TreeMap is handed to every
 * later caller, so every lookup by name, in any letter case, goes through it. Nothing else assigns
 * or replaces the field.
 */
package SelveVik;

import java.util.TreeMap;

// =============================================================================
// FUNCTION REGISTRY
// =============================================================================

public class FunctionRegistry {

	/**
	 * Null until the first getFunctions call. Only that method assigns it and nothing resets it,
	 * so any entry a caller adds to the returned map stays for the life of the class.
	 */
	private static TreeMap<String, Routine> functions;

	/**
	 * Returns the single name-to-function map. The map is created lazily under the class lock, so
	 * it is built once and only handed out after it is fully populated.
	 */
	public static synchronized TreeMap<String, Routine> getFunctions() {
		// The null check and the build both run inside the synchronized method. If two threads
		// race on the first call, only one populates a map and the other sees the finished one.
		if (functions == null) {
			// The comparator defines key identity: get("abs") or get("Abs") finds the ABS entry,
			// and a later put whose key differs only in case replaces the earlier value instead of
			// adding a second one. Iteration is alphabetical, ignoring case.
			functions = new TreeMap<String, Routine>(String.CASE_INSENSITIVE_ORDER);
			// Each put creates its own instance, so each routine object belongs to this map and is
			// shared by all queries that resolve that name.
			functions.put("ABS", new AbsSqlFunction());
			functions.put("EXPR", new ExprFunction());
			functions.put("SUBSTRING", new SubstringFunction());
			functions.put("JSON_ESCAPE", new JsonEscapeFunction());
			functions.put("JSON_EXTRACT", new JsonExtractFunction());
			functions.put("JSON_AVG", new JsonAvgFunction());
			functions.put("JSON_COUNT", new JsonCountFunction());
			functions.put("JSON_MAX", new JsonMaxFunction());
			functions.put("JSON_MIN", new JsonMinFunction());
			functions.put("JSON_SUM", new JsonSumFunction());
			functions.put("CONCAT", new ConcatSqlFunction());
			functions.put("UPPER", new UpperSqlFunction());
			functions.put("ASCII", new AsciiSqlFunction());
			functions.put("CHAR", new CharSqlFunction());
			functions.put("CHARINDEX", new CharIndexFunction());
			functions.put("INDEXOF", new IndexOfSqlFunction());
			functions.put("CONTAINS", new ContainsFunction());
			functions.put("LEN", new LengthSqlFunction());
			functions.put("LTRIM", new LtrimFunction());
			functions.put("NCHAR", new NcharFunction());
			functions.put("SOUNDEX", new SoundexFunction());
			functions.put("SPACE", new SpaceFunction());
			functions.put("TRIM", new TrimSqlFunction());
			functions.put("RTRIM", new RtrimFunction());
			functions.put("UNICODE", new UnicodeFunction());
			functions.put("PATINDEX", new PatIndexFunction());
			functions.put("STR", new StrFunction());
			functions.put("QUOTENAME", new QuoteNameFunction());
			functions.put("STUFF", new StuffFunction());
			functions.put("REPLACE", new ReplaceSqlFunction());
			functions.put("FORMAT", new FormatSqlFunction());
			functions.put("REPLICATE", new ReplicateFunction());
			functions.put("LEFT", new LeftSqlFunction());
			functions.put("REVERSE", new ReverseSqlFunction());
			functions.put("RIGHT", new RightSqlFunction());
			functions.put("LOWER", new LowerFunction());
			functions.put("STARTSWITH", new StartsWithFunction());
			functions.put("ENDSWITH", new EndsWithSqlFunction());

			// The order of the puts has no effect on lookup, because the TreeMap orders keys by
			// its comparator.
			functions.put("XML_ESCAPE", new XmlEscapeFunction());
			functions.put("XML_EXTRACT", new XmlExtractFunction());

			functions.put("TOSTRING", new ToStringFunction());
			functions.put("CURRENT_TIMESTAMP", new CurrentTimestampSqlFunction());
			functions.put("DATEFROMPARTS", new DateFromPartsFunction());
			functions.put("DATENAME", new DateNameFunction());
			functions.put("DATEPART", new DatePartFunction());
			functions.put("DATETIME2FROMPARTS", new Datetime2FromPartsFunction());
			functions.put("EOMONTH", new EomonthFunction());
			// LAST_DAY gets a second EomonthFunction instance, so both names run the same
			// implementation on distinct objects.
			functions.put("LAST_DAY", new EomonthFunction());
			functions.put("SMALLDATETIMEFROMPARTS", new SmallDateTimeFromPartsFunction());
			functions.put("ISALPHABETIC", new IsAlphabeticFunction());
			functions.put("ISALPHANUMERIC", new IsAlphanumericFunction());
			functions.put("ISDATE", new IsDateFunction());
			functions.put("ISNUMERIC", new IsNumericFunction());
			functions.put("SYSUTCDATETIME", new SysUtcDateTimeFunction());
			functions.put("DATETIMEFROMPARTS", new DatetimeFromPartsFunction());
			functions.put("TIMEFROMPARTS", new TimeFromPartsFunction());
			functions.put("YEAR", new YearFunction());
			functions.put("MONTH", new MonthFunction());
			functions.put("DAY", new DayFunction());
			functions.put("DATEDIFF", new DateDiffFunction());
			functions.put("DATEADD", new DateAddFunction());
			functions.put("FROM_UNIXTIME", new FromUnixtimeFunction());
			functions.put("ACOS", new AcosFunction());
			functions.put("ASIN", new AsinSqlFunction());
			functions.put("ATAN", new AtanSqlFunction());
			functions.put("ATN2", new Atn2Function());
			functions.put("CEILING", new CeilingSqlFunction());
			// CEIL is a second name for the CEILING class, as CURDATE below is for CURRENT_DATE,
			// each with its own instance.
			functions.put("CEIL", new CeilingSqlFunction());
			functions.put("COS", new CosSqlFunction());
			functions.put("COT", new CotFunction());
			functions.put("DEGREES", new DegreesFunction());
			functions.put("EXP", new ExpFunction());
			functions.put("FLOOR", new FloorFunction());
			functions.put("LOG", new LogSqlFunction());
			functions.put("LOG10", new Log10SqlFunction());
			functions.put("PI", new PiFunction());
			functions.put("POWER", new PowerFunction());
			functions.put("RADIANS", new RadiansFunction());
			functions.put("RAND", new RandFunction());
			functions.put("ROUND", new RoundSqlFunction());
			functions.put("SIGN", new SignSqlFunction());
			functions.put("SIN", new SinSqlFunction());
			functions.put("SQRT", new SqrtFunction());
			functions.put("SQUARE", new SquareFunction());
			functions.put("TAN", new TanSqlFunction());
			functions.put("CURRENT_DATE", new CurrentDateFunction());
			functions.put("CURDATE", new CurrentDateFunction());
			// GETDATE, GETUTCDATE and SYSDATETIME each have their own class and do not share the
			// one behind CURRENT_DATE.
			functions.put("GETDATE", new GetDateFunction());
			functions.put("GETUTCDATE", new GetUtcDateFunction());
			functions.put("SYSDATETIME", new SysDateTimeFunction());
			functions.put("STRTODATE", new StringToDateFunction());
			functions.put("HEX", new HexFunction());
			functions.put("FDQUARTER", new FdQuarterFunction());
			functions.put("LDQUARTER", new LastDayOfQuarterFunction());
			functions.put("FDMONTH", new FdMonthFunction());
			functions.put("LDMONTH", new LastDayOfMonthFunction());
			functions.put("FDWEEK", new FdWeekFunction());
			functions.put("LDWEEK", new LastDayOfWeekFunction());
			functions.put("NEGATE", new NegateFunction());
			functions.put("QUARTER", new QuarterFunction());
			functions.put("MOD", new ModuloFunction());
			functions.put("WEEK", new WeekFunction());
			functions.put("HOUR", new HourFunction());
			functions.put("MINUTE", new MinuteFunction());
			functions.put("SECOND", new SecondFunction());
			functions.put("DAYOFWEEK", new DayOfWeekFunction());
			functions.put("DAYOFMONTH", new DayOfMonthFunction());
			functions.put("DAYOFYEAR", new DayOfYearFunction());
			functions.put("LOCATE", new LocateFunction());
			functions.put("ATAN2", new Atan2Function());
			functions.put("CHAR_LENGTH", new CharLengthFunction());
			functions.put("OCTET_LENGTH", new OctetLengthFunction());
			functions.put("DATE_FORMAT", new DateFormatFunction());
			functions.put("TRUNC", new TruncFunction());
			functions.put("DATE_TRUNC", new DateTruncFunction());
			// DATE_TRUNC2 maps to DatePartTruncFunction, a different class from the one behind
			// DATE_TRUNC, so the two names are not aliases.
			functions.put("DATE_TRUNC2", new DatePartTruncFunction());
			functions.put("DATE", new DateFunction());
			functions.put("FILESIZE", new FileSizeFunction());
			functions.put("FILEMODIFIEDTIME", new FileModifiedTimeFunction());
			functions.put("TO_DAYS", new ToDaysFunction());
			functions.put("LAST_WEEK", new LastWeekFunction());
			functions.put("LAST_MONTH", new LastMonthFunction());
			functions.put("LAST_YEAR", new LastYearFunction());
			functions.put("GREATEST", new GreatestSqlFunction());
			functions.put("LEAST", new LeastFunction());
			functions.put("FROM_DAYS", new FromDaysFunction());
			// The underscores are part of the key, so a lookup must use _ROW_NUMBER_ exactly,
			// apart from letter case.
			functions.put("_ROW_NUMBER_", new RowNumberFunction());
			functions.put("HASHBYTES", new HashBytesFunction());
			functions.put("MASK", new MaskFunction());
			functions.put("EXTRACT", new ExtractFunction());
			functions.put("POSITION", new PositionFunction());
			functions.put("CURRENT_TIME", new CurrentTimeFunction());
			// CURTIME is an alias of CURRENT_TIME, as CURDATE is of CURRENT_DATE.
			functions.put("CURTIME", new CurrentTimeFunction());
			functions.put("DAYNAME", new DayNameFunction());
			functions.put("MONTHNAME", new MonthNameFunction());
			functions.put("MAKEDATE", new MakeDateFunction());

			// Adding a function needs only one more put in this block, keyed by the name that
			// callers will use.
			functions.put("SPLIT", new SplitFunction());
			functions.put("STRING_COMPARE", new StringCompareFunction());

			// The encode and decode functions are registered in pairs, with a separate class for
			// each direction.
			functions.put("BASE64_ENCODE", new Base64EncodeFunction());
			functions.put("BASE64_DECODE", new Base64DecodeFunction());
			functions.put("TEXT_ENCODE", new TextEncodeFunction());
			functions.put("TEXT_DECODE", new TextDecodeFunction());

			// If a name were put twice in this block, only the routine from the later put would be
			// kept.
			functions.put("REGEXP_REPLACE", new RegexpReplaceFunction());

		}
		// The map is returned without copying, so all callers share the single registry instance
		// and can change it.
		return functions;
	}
}
