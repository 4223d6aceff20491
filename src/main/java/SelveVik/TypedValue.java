/*
 * Wraps one value together with a java.sql.Types code, a ValueType category, and the locale and
 * date format used to render it. The string-based constructors infer the SQL type by parsing
 * numbers. The SQL-type constructors derive the category through typeOf and default the date
 * format to ISO_FORMAT. Every as* conversion renders the value through format via asString, then
 * parses that text with StringUtil under the stored locale. Shared NULL, empty-string, TRUE and
 * FALSE instances are built once in the static block.
 */
package SelveVik;

import java.math.BigDecimal;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public final class TypedValue implements Copyable
{
	
	/**
	 * Default date format for the SQL-type constructors when none is given.
	 */
	public final static DateFormatSpec ISO_FORMAT =
		new DateFormatSpec("yyyy-MM-dd'T'HH:mm:ss.fffzzz", null, null, null);
	
	private static TypedValue NULL_VALUE = null;
	private static TypedValue EMPTY_STRING = null;
	private static final TypedValue TRUE_VALUE;
	private static final TypedValue FALSE_VALUE;
	
	private int sqlType;
	
	private ValueType valueType;
	private Location context;
	private Object value;
	private Locale locale;
	
	/**
	 * Cache for asNode, filled by the first parse of the string form.
	 */
	private DateTime parsedNode;
	
	private DateFormatSpec dateFormat = null;
	
	static {
		// nullValue, emptyString, trueValue and falseValue return these same objects on every
		// call.
		NULL_VALUE = new TypedValue(ValueType.NULL, "NULL");
		EMPTY_STRING = new TypedValue(ValueType.STRING, "");
		TRUE_VALUE = new TypedValue(ValueType.BOOLEAN, "TRUE");
		FALSE_VALUE = new TypedValue(ValueType.BOOLEAN, "FALSE");
	}
	
	public TypedValue(ValueType type, String aValue)
	{
		this(type, aValue, Locale.US);
	}
	
	public TypedValue(ValueType type, String aValue, Locale locale)
	{
		valueType = type;
		// For NUMBER the text is parsed to choose the SQL type: "42" gives INTEGER, "3000000000"
		// (beyond int range) gives BIGINT, "1.5" gives DECIMAL, and unparseable text also gives
		// DECIMAL. dateFormat stays null with these constructors, so format applies no date
		// patterns to their values.
		if (type == ValueType.NUMBER) {
			try {
				Object number = parseNumber(aValue, locale);
				if (number instanceof Integer)
					sqlType = Types.INTEGER;
				else if (number instanceof Long)
					sqlType = Types.BIGINT;
				else
					sqlType = Types.DECIMAL;
			} catch (Exception e) {
				sqlType = Types.DECIMAL;
			}
		}
		else if (type == ValueType.BOOLEAN) {
			sqlType = Types.BOOLEAN;
		}
		else {
			sqlType = Types.VARCHAR;
		}
		value = aValue;
		this.locale = locale;
	}
	
	public TypedValue(int sqlType, Object value, DateFormatSpec dateFormat)
	{
		this(sqlType, value, dateFormat, Locale.US, null);
	}
	
	public TypedValue(int sqlType, Object value, DateFormatSpec dateFormat,
		Location context)
	{
		this(sqlType, value, dateFormat, Locale.US, context);
	}
	
	public TypedValue(int sqlType, Object value, DateFormatSpec dateFormat,
		Locale locale, Location context)
	{
		this.sqlType = sqlType;
		
		// A null value makes the category NULL whatever sqlType says.
		valueType = typeOf(sqlType, value);
		
		this.value = value;
		this.locale = locale;
		
		if (dateFormat != null)
			this.dateFormat = dateFormat;
		else
			this.dateFormat = ISO_FORMAT;
		this.context = context;
	}
	
	private TypedValue()
	{
	}
	
	public int getSqlType()
	{
		return sqlType;
	}
	
	public boolean isNull()
	{
		return value == null || valueType == ValueType.NULL;
	}
	
	public ValueType getValueType()
	{
		return valueType;
	}
	
	public Location getContext()
	{
		return context;
	}
	
	public Locale getLocale()
	{
		return locale;
	}
	
	public Object getValue()
	{
		return value;
	}

	public String asString(String defaultValue)
	{
		return asString(defaultValue, locale);
	}

	public String asString(String defaultValue, Locale locale)
	{
		if (isNull())
			return defaultValue;
		return format(value, defaultValue, dateFormat, locale);
	}
	
	/**
	 * Returns defaultValue only for a null value. A DateTime uses the pattern chosen by its tag,
	 * falling back to the full pattern when the date or time pattern is null. A TimeValue is
	 * formatted only when a time pattern is set. Float, Double and BigDecimal under a locale print
	 * with no grouping and every fraction digit, e.g. 1234.5 as "1234,5" under a German locale.
	 * Everything else uses toString.
	 */
	public static String format(Object value, String defaultValue,
		DateFormatSpec dateFormat, Locale locale)
	{
		if (value != null) {
			if (dateFormat != null) {
				if (value instanceof DateTime) {
					DateTime dateTime = (DateTime) value;
					// 0 = date and time, 1 = date only, 2 = time only
					int x = dateTime.getTag();
					if (x == 0) {
						return dateTime.format(dateFormat.pattern);
					}
					else if (x == 1) {
						return dateTime.format(dateFormat.datePattern != null? dateFormat.datePattern
							: dateFormat.pattern);
					}
					else if (x == 2) {
						return dateTime.format(dateFormat.timePattern != null? dateFormat.timePattern
							: dateFormat.pattern);
					}
				}
				else if (value instanceof TimeValue) {
					if (!StringUtil.isEmpty(dateFormat.timePattern)) {
						TimeValue.FormatOptions fmt =
							new TimeValue.FormatOptions();
						fmt.pattern = dateFormat.timePattern;
						return ((TimeValue) value).formatWith(fmt);
					}
				}
			}
			if (locale != null &&
				(value instanceof Float || value instanceof Double || value instanceof BigDecimal)) {
				NumberFormat nf = NumberFormat.getInstance(locale);
				nf.setMaximumFractionDigits(Integer.MAX_VALUE);
				nf.setGroupingUsed(false);
				return nf.format(value);
			}
			return value.toString();
		}
		return defaultValue;
	}

	/**
	 * A DateTime value is returned directly and never cached. A null or empty-string value yields
	 * defaultNode. Otherwise the string form is parsed once, and later calls reuse the cached
	 * result.
	 */
	public DateTime asNode(DateTime defaultNode) throws Exception
	{
		if (parsedNode == null) {
			if (value instanceof DateTime)
				return (DateTime) value;
			if (isNull() || (value instanceof String && StringUtil.isEmpty((String) value)))
				return defaultNode;
			parsedNode = DateTime.parse(asString((String) null));
		}
		return parsedNode;
	}

	public int asInt(int defaultValue) throws Exception
	{
		// The numeric conversions all render the value to text first, so a null value reaches the
		// StringUtil parser as null along with the default.
		return parseInt(asString((String) null), defaultValue);
	}
	
	private int parseInt(String value, int defaultValue) throws Exception
	{
		return StringUtil.parseInt(value, defaultValue, locale);
	}
	
	public long asLong(long defaultValue) throws Exception
	{
		return parseLong(asString((String) null), defaultValue);
	}
	
	private long parseLong(String value, long defaultValue) throws Exception
	{
		return StringUtil.parseLong(value, defaultValue, locale);
	}
	
	public double asDouble(double defaultValue) throws Exception
	{
		return StringUtil.parseDouble(asString((String) null), defaultValue, locale);
	}
	
	public float asFloat(float defaultValue) throws Exception
	{
		return StringUtil.parseFloat(asString((String) null), defaultValue, locale);
	}

	public BigDecimal asBigDecimal(BigDecimal defaultValue) throws Exception
	{
		return parseBigDecimal(asString((String) null), defaultValue);
	}

	private BigDecimal parseBigDecimal(String value, BigDecimal defaultValue) throws Exception
	{
		return StringUtil.parseBigDecimal(value, defaultValue, locale);
	}
	
	/**
	 * Chooses the Java type from sqlType rather than from the value: TINYINT, SMALLINT and INTEGER
	 * give an int, BIGINT gives a long, and every other type, VARCHAR included, gives a
	 * BigDecimal. Zero-valued defaults go to the parsers, and only a null string form returns
	 * defaultValue.
	 */
	public Object asObject(Object defaultValue) throws Exception
	{
		String s = asString((String) null);
		if (s == null)
			return defaultValue;
		if (sqlType == Types.TINYINT || sqlType == Types.SMALLINT ||
			sqlType == Types.INTEGER)
			return parseInt(s, 0);
		else if (sqlType == Types.BIGINT)
			return parseLong(s, 0L);
		return parseBigDecimal(s, StringUtil.zero);
	}
	
	public boolean asBoolean(boolean defaultValue) throws Exception
	{
		return StringUtil.parseBooleanStrict(asString((String) null), defaultValue);
	}
	
	public static TypedValue nullValue()
	{
		return NULL_VALUE;
	}
	
	public static TypedValue emptyString()
	{
		return EMPTY_STRING;
	}
	
	public static TypedValue trueValue()
	{
		return TRUE_VALUE;
	}
	
	public static TypedValue falseValue()
	{
		return FALSE_VALUE;
	}
	
	/**
	 * A null value is always NULL; codes not listed, such as CHAR, map to UNKNOWN.
	 */
	private static ValueType typeOf(int sqlType, Object value)
	{
		if (value == null)
			return ValueType.NULL;
		switch (sqlType)
		{
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.FLOAT:
		case Types.DECIMAL:
		case Types.DOUBLE:
		case Types.NUMERIC:
			return ValueType.NUMBER;
			
		case Types.NULL:
			return ValueType.NULL;
			
		case Types.VARCHAR:
			return ValueType.STRING;
			
		case Types.BOOLEAN:
			return ValueType.BOOLEAN;
			
		case Types.TIME:
		case Types.TIMESTAMP:
		case Types.DATE:
			return ValueType.DATETIME;
			
		case Types.BINARY:
			return ValueType.BINARY;
		}
		return ValueType.UNKNOWN;
	}
	
	/**
	 * A '.' in the text switches DecimalFormat to BigDecimal parsing. A BigDecimal with fraction
	 * digits, or any Double, is returned unchanged. Other results are narrowed to long, then
	 * returned as Integer when within int range and as Long otherwise. For "7" the result is
	 * Integer 7.
	 */
	private static Object parseNumber(String value, Locale locale)
		throws Exception
	{
		NumberFormat nf;
		if (locale != null)
			nf = NumberFormat.getNumberInstance(locale);
		else
			nf = NumberFormat.getInstance();

		if (nf instanceof DecimalFormat &&
			value.indexOf('.') > -1) {
			DecimalFormat df = (DecimalFormat)nf;
			df.setParseBigDecimal(true);
		}

		Number num = nf.parse(value);
		if (num instanceof BigDecimal) {
			BigDecimal d = (BigDecimal) num;
			if (d.scale() > 0)
				return num;
			num = d.longValue();
		}
		else if (num instanceof Double) {
			return num;
		}

		long longNum = num.longValue();
		if (longNum >= Integer.MIN_VALUE &&
			longNum <= Integer.MAX_VALUE)
			return num.intValue();
		return longNum;
	}

	@Override
	public Object clone()
	{
		TypedValue value = new TypedValue();
		value.copyFrom(this);
		return value;
	}
	
	/**
	 * The parsed date is rebuilt from its ticks and nanos, so the clone does not share that
	 * object; value, date format and locale are shared references.
	 */
	private void copyFrom(TypedValue value)
	{
		this.sqlType = value.sqlType;
		this.valueType = value.valueType;
		this.value = value.value;
		this.parsedNode = value.parsedNode == null? null :
			new DateTime(value.parsedNode.getTicks());
		if (this.parsedNode != null)
			this.parsedNode.setNanos(value.parsedNode.getTotalNanos());
		this.dateFormat = value.dateFormat;
		this.locale = value.locale;
	}

    /**
     * Maps a Java object onto the string-based constructor. Numbers are rendered with toString and
     * parsed again, so sqlType is inferred as that constructor does. null becomes a NULL holding
     * empty text, and byte arrays and other types keep their value + "" text.
     */
    public static TypedValue toValueNode(Object value) {
        if (value == null)
        {
            return new TypedValue(ValueType.NULL, "");
        }
        else if (value instanceof String)
        {
            return new TypedValue(ValueType.STRING, (String) value);
        }
        else if (value instanceof Short || value instanceof Integer || value instanceof Long || value instanceof BigDecimal || value instanceof Float || value instanceof Double)
        {
            return new TypedValue(ValueType.NUMBER, value + "");
        }
        else if (value instanceof Boolean)
        {
            return new TypedValue(ValueType.BOOLEAN, value.equals(Boolean.TRUE) ? "true" : "false");
        }
        else if (value instanceof DateTime)
        {
            return new TypedValue(ValueType.DATETIME, value + "");
        }
        else if (value instanceof byte[])
        {
            return new TypedValue(ValueType.BINARY, value + "");
        }
        return new TypedValue(ValueType.UNKNOWN, value + "");
    }
}
