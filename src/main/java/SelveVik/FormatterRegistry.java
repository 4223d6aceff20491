/*
 * Maps formatter ids of the form RSSBUS.FORMATTERS.NAME to the classes that implement them,
 * building the whole table the first time getFormatter is called. The table lives in a static
 * Hashtable shared by every caller. lock is taken only while the table is being filled, and later
 * lookups read the finished table without locking. Callers get a Class, not an instance, and
 * receive null for any id that is not in the table.
 */
package SelveVik;

import java.util.Hashtable;

/**
 * Holds only static state with no instance data, so every caller shares the one table.
 */
public class FormatterRegistry {

	/**
	 * Stays null until the first lookup. It is assigned only once, inside the null checks, so the
	 * map built on the first call serves the whole life of the class.
	 */
	private static Hashtable<String, Class> formatters = null; 
	/**
	 * Private monitor used only for the one-time build, so code outside this class can't hold it
	 * and delay the first lookup.
	 */
	private static Object lock = new Object();
	
	// Builds the formatter table on first use and looks up the class for a formatter id
	public static Class getFormatter(String formatterId) {
		
		// The outer check skips locking once the table exists. The inner check, taken under the
		// lock, stops a thread that waited on the lock from building the table again after another
		// thread has finished it.
		if (formatters == null) {
			synchronized (lock) {
				if (formatters == null) {
					// Entries go into a local map, and the field is set only after every put, so
					// the field moves from null straight to the full table instead of exposing a
					// half-filled one.
					Hashtable<String, Class> formattersNew = new Hashtable<String, Class>();
					
					// Each key is the fixed prefix plus an upper-case name. Entries are listed
					// alphabetically by name only for reading; Hashtable keeps no order, so where
					// a line sits has no effect on lookup. A repeated key would quietly replace
					// the earlier class, because put overwrites. Taking a class literal does not
					// run that class's static initialisers, so building the table does not
					// initialise any formatter class.
					formattersNew.put("RSSBUS.FORMATTERS.ABS", AbsFunction2.class);
					formattersNew.put("RSSBUS.FORMATTERS.ADD", DecimalAddFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.ADDSTYLE", TagStyleFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.ALLOWNULL", PassthroughStringFilter.class);
					formattersNew.put("RSSBUS.FORMATTERS.AND", BooleanCheckFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.ARRAYAVERAGE", AverageAggregator.class);
					formattersNew.put("RSSBUS.FORMATTERS.ARRAYFIND", FindInSetFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.ARRAYMAX", MaxDecimalFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.ARRAYMEAN", ArrayMeanFormatter.class);
					formattersNew.put("RSSBUS.FORMATTERS.ARRAYMEDIAN", MedianAggregate.class);
					formattersNew.put("RSSBUS.FORMATTERS.ARRAYMIN", MinAggregator.class);
					formattersNew.put("RSSBUS.FORMATTERS.ARRAYMODE", StatisticalMode.class);
					formattersNew.put("RSSBUS.FORMATTERS.ARRAYSUM", SumDecimalFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.AZURELINK", BlobLinkGenerator.class);
					formattersNew.put("RSSBUS.FORMATTERS.BASE64DECODE", StringParameterResolver.class);
					formattersNew.put("RSSBUS.FORMATTERS.BASE64ENCODE", ODataValueFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.CAPITALIZE", CapitalizeFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.CAPITALIZEALL", TitleCaseFormatter.class);
					formattersNew.put("RSSBUS.FORMATTERS.CEILING", CeilingFormatter.class);
					formattersNew.put("RSSBUS.FORMATTERS.CENTER", StringPadFunction2.class);
					formattersNew.put("RSSBUS.FORMATTERS.CHECKSUM", Gs1CheckDigit.class);
					formattersNew.put("RSSBUS.FORMATTERS.COMPARE", DecodeFunction.class); 
					formattersNew.put("RSSBUS.FORMATTERS.CONTAINS", ContainsFormatter.class);
					formattersNew.put("RSSBUS.FORMATTERS.COUNT", SubstringCounter.class);
					formattersNew.put("RSSBUS.FORMATTERS.CSVESCAPE", FunctionEvaluator.class);
					formattersNew.put("RSSBUS.FORMATTERS.CURRENCY", CurrencyFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.DATE", DefaultFunction.class); 
					formattersNew.put("RSSBUS.FORMATTERS.DATEADD", DateAddFunction2.class);
					formattersNew.put("RSSBUS.FORMATTERS.DATEDIFF", DateAddFunction4.class);
					formattersNew.put("RSSBUS.FORMATTERS.DAY", EncodeFunction2.class);
					formattersNew.put("RSSBUS.FORMATTERS.DAYOFWEEK", DayNameFunction2.class);
					formattersNew.put("RSSBUS.FORMATTERS.DAYOFYEAR", DayOfYearFormatter.class);
					formattersNew.put("RSSBUS.FORMATTERS.DECIMAL", FixedDecimalFormatter.class);
					formattersNew.put("RSSBUS.FORMATTERS.DEF", DefaultFunction2.class);
					formattersNew.put("RSSBUS.FORMATTERS.DIRECTORY", BigQueryDefault.class);
					formattersNew.put("RSSBUS.FORMATTERS.DIREXISTS", IifFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.DIV", MariaDbLegacyAccess.class);
					formattersNew.put("RSSBUS.FORMATTERS.DIVIDE", HalfValueFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.EMPTY", IfFunction2.class);
					formattersNew.put("RSSBUS.FORMATTERS.ENDSWITH", EndsWithFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.EQUALS", EqualsFormatter.class);
					formattersNew.put("RSSBUS.FORMATTERS.ESCAPECHARACTER", CharSwapFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.EXPANDTABS", TabExpander.class);
					formattersNew.put("RSSBUS.FORMATTERS.EXPR", ExpressionFunction3.class);
					// FILECTIME and GETFILECTIME both resolve to LastModifiedFunction, so a change
					// to that class affects both ids.
					formattersNew.put("RSSBUS.FORMATTERS.FILECTIME", LastModifiedFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.FILEEXISTS", IfFunction3.class);
					// FILEEXT and GETFILEEXT share FileExtensionFunction; editing that class
					// changes both ids at once.
					formattersNew.put("RSSBUS.FORMATTERS.FILEEXT", FileExtensionFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.FILEMTIME", TeradataSupport.class);
					formattersNew.put("RSSBUS.FORMATTERS.FILENAME", CsvSourceBase.class);
					// FILESIZE and GETFILESIZE share FileLengthFunction, so both ids behave the
					// same through that one class.
					formattersNew.put("RSSBUS.FORMATTERS.FILESIZE", FileLengthFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.FILETIMENOW", FileFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.FIND", DefaultPlaceholder.class); 
					formattersNew.put("RSSBUS.FORMATTERS.FLATTENXML", XmlFlattener.class);
					formattersNew.put("RSSBUS.FORMATTERS.FLOOR", FloorFunction2.class);
					formattersNew.put("RSSBUS.FORMATTERS.FROMFILETIME", ScriptEvaluator.class);
					formattersNew.put("RSSBUS.FORMATTERS.FULLPATH", ContextBase.class);
					formattersNew.put("RSSBUS.FORMATTERS.GETCWD", CurrentDirectoryFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.GETDIRNAME", ParentPathResolver.class);
					formattersNew.put("RSSBUS.FORMATTERS.GETFILECTIME", LastModifiedFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.GETFILEEXT", FileExtensionFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.GETFILEMTIME", FileDateFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.GETFILENAME", FileNameFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.GETFILESIZE", FileLengthFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.GETFULLPATH", StringFunction3.class);
					formattersNew.put("RSSBUS.FORMATTERS.GETLENGTH", LengthFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.GETROOTPATH", EmptyIfNullFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.GOOGLEMETER", GoogleChartFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.GOOGLEQRCODE", QrCodeRenderer.class);
					// GREATERTHAN and ISGREATER both map to IfFunction4, so the two ids behave
					// alike.
					formattersNew.put("RSSBUS.FORMATTERS.GREATERTHAN", IfFunction4.class);
					formattersNew.put("RSSBUS.FORMATTERS.GUID", GuidFunction.class); 
					formattersNew.put("RSSBUS.FORMATTERS.HIGHLIGHT", UnsupportedFormatter.class);
					formattersNew.put("RSSBUS.FORMATTERS.HIGHLIGHTWORD", HighlightFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.HMACMD5", HmacMd5Signer.class);
					formattersNew.put("RSSBUS.FORMATTERS.HMACSHA1", HmacSha1Function.class);
					formattersNew.put("RSSBUS.FORMATTERS.HMACSHA256", HmacFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.HMACSHA512", HmacSha512Signer.class);
					formattersNew.put("RSSBUS.FORMATTERS.HTMLDECODE", StringFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.HTMLENCODE", FormatFunction2.class);
					// IFEQUAL and ISEQUAL both resolve to IfEqualFunction, so a change there
					// reaches both ids.
					formattersNew.put("RSSBUS.FORMATTERS.IFEQUAL", IfEqualFunction.class); 
					formattersNew.put("RSSBUS.FORMATTERS.IFMATCHES", IifFunction2.class); 
					formattersNew.put("RSSBUS.FORMATTERS.IFTRUE", ConditionalFunction2.class); 
					formattersNew.put("RSSBUS.FORMATTERS.IMPLODE", ImplodeFunction.class); 
					formattersNew.put("RSSBUS.FORMATTERS.INSERT", StringInsertFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.ISALPHA", AlphaCheckFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.ISALPHABETIC", DefaultWrapper.class);
					formattersNew.put("RSSBUS.FORMATTERS.ISALPHANUM", AlphanumericFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.ISALPHANUMERIC", Placeholder2.class);
					formattersNew.put("RSSBUS.FORMATTERS.ISBETWEEN", NumberBetweenFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.ISCHILD", PathUnderFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.ISDIGIT", ConnectorBaseA.class);
					formattersNew.put("RSSBUS.FORMATTERS.ISEQUAL", IfEqualFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.ISGREATER", IfFunction4.class);
					formattersNew.put("RSSBUS.FORMATTERS.ISLEAP", BooleanChoiceFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.ISLESS", NumberCompareFormatter.class);
					formattersNew.put("RSSBUS.FORMATTERS.ISLOWER", IsLowerFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.ISNUMERIC", NumericCheckFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.ISSPACE", EmptyStringFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.ISUPPER", IsUpperCaseFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.JOIN", SingleStoreDialectVariant.class);
					formattersNew.put("RSSBUS.FORMATTERS.JSESCAPE", FormatFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.JSONESCAPE", ScalarStringFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.JUST", DefaultQueryResult.class);
					formattersNew.put("RSSBUS.FORMATTERS.LESSTHAN", DefaultExtension.class);
					formattersNew.put("RSSBUS.FORMATTERS.LFIND", IndexOfFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.LJUST", PadFunction.class);
					// LSPLIT and SPLIT share DelimitedFieldFunction, so both ids resolve to the
					// same class.
					formattersNew.put("RSSBUS.FORMATTERS.LSPLIT", DelimitedFieldFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.MATCH", RegexFunction.class); 
					formattersNew.put("RSSBUS.FORMATTERS.MATHADD", ConnectorBaseB.class);
					formattersNew.put("RSSBUS.FORMATTERS.MATHMOD", ValueFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.MATHPOW", SqlAnywhereCompatibility.class);
					formattersNew.put("RSSBUS.FORMATTERS.MATHROUND", ExtendedBase.class);
					formattersNew.put("RSSBUS.FORMATTERS.MATHSUB", StubElement.class);
					formattersNew.put("RSSBUS.FORMATTERS.MD5HASH", Md5Hasher.class);
					formattersNew.put("RSSBUS.FORMATTERS.MODULUS", RemainderFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.MONTH", EvalFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.MULTIPLY", MultiplyFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.NOTEQUALS", ConditionalFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.NOW", QuoteFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.NOWHITESPACE", WhitespaceStripper.class); 
					formattersNew.put("RSSBUS.FORMATTERS.OR", BooleanCheckFunction2.class);
					formattersNew.put("RSSBUS.FORMATTERS.PATHCOMBINE", PathResolver.class);
					formattersNew.put("RSSBUS.FORMATTERS.PERCENTAGE", PercentFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.PLATFORM", JavaInfoFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.POW", PowerFunction2.class); 
					formattersNew.put("RSSBUS.FORMATTERS.PRINT", JoinAttributeValues.class); 
					formattersNew.put("RSSBUS.FORMATTERS.PSVESCAPE", StringFunctions.class);
					formattersNew.put("RSSBUS.FORMATTERS.RAND", ConnectorBaseC.class);
					formattersNew.put("RSSBUS.FORMATTERS.RANDOM", ParamIntFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.RANDOMTEXT", RandomStringFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.READABLESIZE", FileSizeFunction2.class);
					formattersNew.put("RSSBUS.FORMATTERS.REGEX", ProtocolSettings.class); 
					formattersNew.put("RSSBUS.FORMATTERS.REGEXMATCH", SnowflakeExtension.class); 
					formattersNew.put("RSSBUS.FORMATTERS.REGEXREPLACE", RegexReplaceFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.REMOVE", DeleteCharsFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.REPLACE", ReplaceFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.RFIND", LastIndexOfFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.RJUST", StringPadFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.ROOTPATH", DefaultTableFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.ROUND", RoundFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.RSPLIT", SplitPartFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.RSUBSTRING", SubstringFunction2.class);
					formattersNew.put("RSSBUS.FORMATTERS.S3LINK", SignedLinkBuilder.class);
					formattersNew.put("RSSBUS.FORMATTERS.SHA1HASH", Sha1Hasher.class);
					formattersNew.put("RSSBUS.FORMATTERS.SHA2HASH", DigestFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.SPLIT", DelimitedFieldFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.SQLESCAPE", SqlStringLiteralBuilder.class);
					formattersNew.put("RSSBUS.FORMATTERS.SQRT", SqrtFunction2.class); 
					formattersNew.put("RSSBUS.FORMATTERS.STARTSWITH", IfFunction.class); 
					formattersNew.put("RSSBUS.FORMATTERS.STRIPHTML", HtmlStripFunction.class); 
					formattersNew.put("RSSBUS.FORMATTERS.SUBSTRING", MidFunction.class); 
					formattersNew.put("RSSBUS.FORMATTERS.SUBTRACT", DecimalDecrement.class); 
					formattersNew.put("RSSBUS.FORMATTERS.TOALPHA", ToAlphaFormatter.class); 
					formattersNew.put("RSSBUS.FORMATTERS.TOALPHANUM", ToAlphanumFormatter.class); 
					formattersNew.put("RSSBUS.FORMATTERS.TOANCHOR", AnchorFunction.class); 
					formattersNew.put("RSSBUS.FORMATTERS.TOBOLD", BoldTextRenderer.class); 
					formattersNew.put("RSSBUS.FORMATTERS.TODATE", TextConversionFunction.class); 
					formattersNew.put("RSSBUS.FORMATTERS.TOFILENAME", ToFileNameFormatter.class); 
					formattersNew.put("RSSBUS.FORMATTERS.TOFILETIME", FileSchemeResolver.class); 
					formattersNew.put("RSSBUS.FORMATTERS.TOITALIC", ItalicFormatter.class); 
					formattersNew.put("RSSBUS.FORMATTERS.TOLINK", HrefFunction.class); 
					formattersNew.put("RSSBUS.FORMATTERS.TOLOWER", ExpressionResolver2.class); 
					formattersNew.put("RSSBUS.FORMATTERS.TOMAILTO", MailtoMacro.class); 
					formattersNew.put("RSSBUS.FORMATTERS.TOMONTH", ToMonthFormatter.class); 
					formattersNew.put("RSSBUS.FORMATTERS.TORADIX", BaseConverter.class); 
					formattersNew.put("RSSBUS.FORMATTERS.TOUPPER", EncodeFunction.class); 
					formattersNew.put("RSSBUS.FORMATTERS.TOUTC", ToUtcFormatter.class); 
					formattersNew.put("RSSBUS.FORMATTERS.TRIM", TrimFunction.class); 
					formattersNew.put("RSSBUS.FORMATTERS.TRIMEND", TrimEndFormatter.class); 
					formattersNew.put("RSSBUS.FORMATTERS.TRIMSTART", TransformFunction.class);
					formattersNew.put("RSSBUS.FORMATTERS.TRUNCATE", LeftFunction2.class); 
					formattersNew.put("RSSBUS.FORMATTERS.TSVESCAPE", TsvEscapeFormatter.class);
					formattersNew.put("RSSBUS.FORMATTERS.URLDECODE", Transformer.class); 
					formattersNew.put("RSSBUS.FORMATTERS.URLENCODE", UrlEncodeFunction.class); 
					formattersNew.put("RSSBUS.FORMATTERS.UTCNOW", FirstArgStringFunction.class); 
					formattersNew.put("RSSBUS.FORMATTERS.WEEKDAY", WeekdayFunction.class); 
					formattersNew.put("RSSBUS.FORMATTERS.WORDWRAP", WrapFunction.class); 
					formattersNew.put("RSSBUS.FORMATTERS.XMLDECODE", NullSafeFunction.class); 
					formattersNew.put("RSSBUS.FORMATTERS.XMLENCODE", StringArgFunction.class); 
					formattersNew.put("RSSBUS.FORMATTERS.YEAR", StringFunction4.class); 
					
					// Publishing the finished map is the last step of the build. If anything threw
					// during the puts, the field would stay null and the next call would start the
					// build over.
					formatters = formattersNew;
				}
			}
		}
		
		// Lookup is an exact string match with no case folding and no handling of the prefix, so
		// the caller must pass the full upper-case id. A null id makes Hashtable throw
		// NullPointerException rather than return null.
		if (formatters.containsKey(formatterId)) {
			// containsKey followed by get does two lookups, but the table is not modified after it
			// is published, so both lookups see the same entry.
			return formatters.get(formatterId);
		}
		// Null means the id is unknown. Hashtable cannot store null values, so null never stands
		// for a mapped entry.
		return null;
	}
}
