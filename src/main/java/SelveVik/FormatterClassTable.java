/*
 * Resolves a formatter name to the class that implements it. A fixed table of names is built
 * lazily on the first lookup under a lock, then consulted with an exact, case-sensitive key match;
 * names not in it are passed to FormatterRegistry. The table is never modified after it is
 * published, so later lookups read it without locking.
 */
package SelveVik;

import java.util.Hashtable;

public class FormatterClassTable
{
	//The formatters dictionary
	private static Hashtable<String, Class> formatters = null;
	/**
	 * Guards only the one-time construction of formatters; lookups after publication do not take
	 * it.
	 */
	private static Object lock = new Object();
	
	/**
	 * Returns the class for name, preferring the fixed table over FormatterRegistry; name must be
	 * the full prefixed key in upper case to hit the table, and a null name makes
	 * Hashtable.containsKey throw NullPointerException.
	 */
	public static Class getFormatterClass(String name)
    {
        if (formatters == null)
        {
        	// Only the first callers contend here; once formatters is set, the outer check skips
        	// the lock.
        	synchronized (lock)
    		{
	            // Rechecked inside the lock so threads that waited while another built the table
	            // do not build it again.
	            if (formatters == null)
	            {
	                // The table is filled locally and assigned once complete, so formatters itself
	                // is never set to a half-filled map.
	                Hashtable<String, Class> temp = new Hashtable<String, Class>();
	                // Each key is the shared prefix plus a function name, some ending in 2; the
	                // caller must pass that exact suffix, so ROUND finds nothing here while ROUND2
	                // does.
	                temp.put("RSSBUS.FORMATTERS.ABS2", AbsDoubleFormatter.class);
	                temp.put("RSSBUS.FORMATTERS.ACOS", AcosFormatter.class);
	                temp.put("RSSBUS.FORMATTERS.ASCII", AsciiCharFunction.class);
	                temp.put("RSSBUS.FORMATTERS.ASIN", AsinFunction.class);
	                temp.put("RSSBUS.FORMATTERS.ATAN", AtanFunction.class);
	                temp.put("RSSBUS.FORMATTERS.ATN2", Atan2Formatter.class);
	                temp.put("RSSBUS.FORMATTERS.CEILING2", CeilingFunction.class);
	                temp.put("RSSBUS.FORMATTERS.CHAR2", CharFunction.class);
	                temp.put("RSSBUS.FORMATTERS.CHARINDEX", StringPairFunction.class);
	                temp.put("RSSBUS.FORMATTERS.CONCAT", ConcatFunction.class);
	                temp.put("RSSBUS.FORMATTERS.CONTAINS2", TwoArgumentFunction.class);
	                temp.put("RSSBUS.FORMATTERS.COS", CosFunction.class);
	                temp.put("RSSBUS.FORMATTERS.COT", CotFunction.class);
	                temp.put("RSSBUS.FORMATTERS.CURRENT_DATE", CurrentDateFormatter.class);
	                temp.put("RSSBUS.FORMATTERS.CURRENT_TIMESTAMP", DefaultJoinFunction.class);
	                temp.put("RSSBUS.FORMATTERS.DATEADD2", DateAddFunction3.class);
	                temp.put("RSSBUS.FORMATTERS.DATEDIFF2", DateDiffFunction2.class);
	                temp.put("RSSBUS.FORMATTERS.DATEFROMPARTS", DateValueParser.class);
	                temp.put("RSSBUS.FORMATTERS.DATENAME", DatePartFunction2.class);
	                temp.put("RSSBUS.FORMATTERS.DATEPART", DatePartFunction3.class);
	                temp.put("RSSBUS.FORMATTERS.DATETIME2FROMPARTS", TimestampConverter.class);
	                temp.put("RSSBUS.FORMATTERS.DATETIMEFROMPARTS", DateTimeFunction2.class);
	                temp.put("RSSBUS.FORMATTERS.DAY2", DayFormatter.class);
	                temp.put("RSSBUS.FORMATTERS.DEGREES", DegreesFormatter.class);
	                temp.put("RSSBUS.FORMATTERS.EOMONTH", EndOfMonthFunction.class);
	                temp.put("RSSBUS.FORMATTERS.ENDSWITH2", TwoArgEndsWithFormatter.class);
	                temp.put("RSSBUS.FORMATTERS.EXP", ExpFormatter.class);
	                temp.put("RSSBUS.FORMATTERS.EXPR2", ExpressionEvaluator.class);
	                temp.put("RSSBUS.FORMATTERS.FLOOR2", FloorDoubleFormatter.class);
	                temp.put("RSSBUS.FORMATTERS.FORMAT", NumberFormatFunction.class);
	                // GETDATE and SYSDATETIME both map to ServerExtension, so either name yields
	                // the same class.
	                temp.put("RSSBUS.FORMATTERS.GETDATE", ServerExtension.class);
	                temp.put("RSSBUS.FORMATTERS.GETUTCDATE", ExtendedFunction.class);
	                temp.put("RSSBUS.FORMATTERS.INDEXOF", ParameterizedFunction.class);
	                temp.put("RSSBUS.FORMATTERS.ISDATE", ValidateFunction.class);
	                temp.put("RSSBUS.FORMATTERS.ISNULL", IsNullFormatter.class);
	                temp.put("RSSBUS.FORMATTERS.JSON_EXTRACT", JsonPathExtractor.class);
	                temp.put("RSSBUS.FORMATTERS.LEFT", LeftFunction.class);
	                temp.put("RSSBUS.FORMATTERS.LEN", StringFunction2.class);
	                temp.put("RSSBUS.FORMATTERS.LOG", LogFunction.class);
	                temp.put("RSSBUS.FORMATTERS.LOG10", Log10Function.class);
	                temp.put("RSSBUS.FORMATTERS.LOWER", LowerCaseFunction.class);
	                temp.put("RSSBUS.FORMATTERS.LTRIM", LtrimFormatter.class);
	                temp.put("RSSBUS.FORMATTERS.MONTH2", SingleArgMonthFormatter.class);
	                temp.put("RSSBUS.FORMATTERS.NCHAR", CharFromCodeFunction.class);
	                temp.put("RSSBUS.FORMATTERS.PATINDEX", LikePositionFunction.class);
	                temp.put("RSSBUS.FORMATTERS.PI", PiFormatter.class);
	                temp.put("RSSBUS.FORMATTERS.POWER", PowerFormatter.class);
	                temp.put("RSSBUS.FORMATTERS.QUOTENAME", IdentifierQuoteFunction.class);
	                temp.put("RSSBUS.FORMATTERS.RADIANS", RadiansFormatter.class);
	                temp.put("RSSBUS.FORMATTERS.RAND2", RandDoubleFormatter.class);
	                temp.put("RSSBUS.FORMATTERS.REPLACE2", SysEncryptFunction.class);
	                temp.put("RSSBUS.FORMATTERS.REPLICATE", ReplicateFunction.class);
	                temp.put("RSSBUS.FORMATTERS.REVERSE", ReverseFunction.class);
	                temp.put("RSSBUS.FORMATTERS.RIGHT", RightFunction.class);
	                temp.put("RSSBUS.FORMATTERS.ROUND2", SqlStyleRoundFormatter.class);
	                temp.put("RSSBUS.FORMATTERS.RTRIM", ScalarFunction.class);
	                temp.put("RSSBUS.FORMATTERS.SIGN", SignFunction.class);
	                temp.put("RSSBUS.FORMATTERS.SIN", SinFunction.class);
	                temp.put("RSSBUS.FORMATTERS.SMALLDATETIMEFROMPARTS", DateTimeFunction.class);
	                temp.put("RSSBUS.FORMATTERS.SOUNDEX", SoundexEncoder.class);
	                temp.put("RSSBUS.FORMATTERS.SPACE", SpaceStringFunction.class);
	                temp.put("RSSBUS.FORMATTERS.SQRT2", StrictSqrtFormatter.class);
	                temp.put("RSSBUS.FORMATTERS.SQUARE", SquareFormatter.class);
	                temp.put("RSSBUS.FORMATTERS.STARTSWITH2", SysDecryptFunction.class);
	                temp.put("RSSBUS.FORMATTERS.STR", StrFunction.class);
	                temp.put("RSSBUS.FORMATTERS.STUFF", StuffFormatter.class);
	                temp.put("RSSBUS.FORMATTERS.SUBSTRING2", MidFunction2.class);
	                temp.put("RSSBUS.FORMATTERS.SYSDATETIME", ServerExtension.class);
	                temp.put("RSSBUS.FORMATTERS.SYSUTCDATETIME", CurrentTimestampFunction.class);
	                temp.put("RSSBUS.FORMATTERS.TAN", TanFunction.class);
	                temp.put("RSSBUS.FORMATTERS.TIMEFROMPARTS", TimeLiteralFunction.class);
	                temp.put("RSSBUS.FORMATTERS.TRIM2", EvaluateFunction.class);
	                temp.put("RSSBUS.FORMATTERS.TOSTRING", ToStringFormatter.class);
	                temp.put("RSSBUS.FORMATTERS.UNICODE", AsciiFunction.class);
	                temp.put("RSSBUS.FORMATTERS.UPPER", UpperFunction.class);
	                temp.put("RSSBUS.FORMATTERS.XML_EXTRACT", FlattenXmlFunction.class);
	                temp.put("RSSBUS.FORMATTERS.YEAR2", SingleArgYearFormatter.class);
	
	                // Publishing the finished map ends the lazy build; the null check above is
	                // false for every later call.
	                formatters = temp;
	            }
            }
        }

        // containsKey followed by get does two lookups; since the table is not modified after
        // publication, both see the same entry.
        if (formatters.containsKey(name))
            return formatters.get(name);

        // Any name not in the table, including a known function name in the wrong case, is
        // resolved by FormatterRegistry, whose result is returned unchanged.
        return FormatterRegistry.getFormatter(name);
    }
}
