package SelveVik;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared across the driver: strings, bytes, encodings, numbers, paths and files.
 *
 * Format codes taken by encode/decode/convert: 0 raw, 1 Base64, 6 MD5, 7 SHA-1, 8 hex,
 * 14 Base64URL without padding (RFC 4648 section 5), 15 SHA-256. The digest formats only encode.
 */
class StringUtil
{
	public static final String NEWLINE = System.getProperty("line.separator", "\n");
	public static final String lineSeparator = NEWLINE;
	public static final BigDecimal zero = BigDecimal.ZERO;
	/** The invariant locale, for parsing and formatting that must not follow the user's locale. */
	public static final Locale emptyLocale = Locale.ROOT;
	public static final NumberFormat numberFormat = NumberFormat.getInstance(Locale.ROOT);

	private static final char[] HEX = "0123456789abcdef".toCharArray();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Charset LATIN1 = StandardCharsets.ISO_8859_1;
	private static final Charset UTF8 = StandardCharsets.UTF_8;

	protected StringUtil()
	{
	}

	// ---------------------------------------------------------------- emptiness

	public static boolean isEmpty(String value)
	{
		return value == null || value.length() == 0;
	}

	public static boolean isNullOrEmpty(String value)
	{
		return isEmpty(value);
	}

	public static boolean G(String value)
	{
		return isEmpty(value);
	}

	public static boolean isNonEmpty(String value)
	{
		return !isEmpty(value);
	}

	public static boolean hasValue(String value)
	{
		return !isEmpty(value);
	}

	public static boolean isBlank(String value)
	{
		return value == null || value.trim().length() == 0;
	}

	public static boolean hasText(String value)
	{
		return !isBlank(value);
	}

	public static String nullToEmpty(String value)
	{
		return value == null ? "" : value;
	}

	public static String orDefault(String value, String def)
	{
		return isEmpty(value) ? def : value;
	}

	public static String firstNonEmpty(String first, String second)
	{
		return isEmpty(first) ? second : first;
	}

	public static String trimNullSafe(String value)
	{
		return value == null ? null : value.trim();
	}

	public static String trimToEmpty(String value)
	{
		return value == null ? "" : value.trim();
	}

	public static String trim(String value)
	{
		return value == null ? null : value.trim();
	}

	/** Trims whitespace, then one pair of surrounding double quotes. */
	public static String trimValue(String value)
	{
		if (value == null)
			return null;
		value = value.trim();
		if (value.length() >= 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"')
			value = value.substring(1, value.length() - 1);
		return value;
	}

	public static String normalize(String value)
	{
		return value == null ? "" : value.trim();
	}

	// ---------------------------------------------------------------- comparison

	public static boolean equalsIgnoreCase(String a, String b)
	{
		if (a == null || b == null)
			return a == b;
		return a.equalsIgnoreCase(b);
	}

	public static boolean equalsIgnoreCase2(String a, String b)
	{
		return equalsIgnoreCase(a, b);
	}

	public static boolean equalsIgnoreCaseDefault(String a, String b)
	{
		return equalsIgnoreCase(a, b);
	}

	public static boolean sameText(String a, String b)
	{
		return equalsIgnoreCase(a, b);
	}

	public static boolean equalsText(String a, String b)
	{
		return equalsIgnoreCase(a, b);
	}

	public static boolean textEquals(String a, String b)
	{
		return equalsIgnoreCase(a, b);
	}

	public static boolean isEqual(String a, String b)
	{
		return equalsIgnoreCase(a, b);
	}

	public static boolean namesEqual(String a, String b)
	{
		return equalsIgnoreCase(a, b);
	}

	public static boolean matchesIgnoreCase(String a, String b)
	{
		return equalsIgnoreCase(a, b);
	}

	public static boolean matchesName(String a, String b)
	{
		return equalsIgnoreCase(a, b);
	}

	public static boolean matchesAlgorithmName(String a, String b)
	{
		return equalsIgnoreCase(a, b);
	}

	public static boolean equalsNullSafe(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	public static boolean areEqual(String a, String b)
	{
		return equalsNullSafe(a, b);
	}

	public static boolean stringsEqual(String a, String b)
	{
		return equalsNullSafe(a, b);
	}

	public static boolean stringEquals(String a, String b)
	{
		return equalsNullSafe(a, b);
	}

	public static boolean equals(String a, String b)
	{
		return equalsNullSafe(a, b);
	}

	/** Compares two strings, null first; ignoreCase folds case before comparing. */
	public static int compareStrings(String a, String b, boolean ignoreCase)
	{
		if (a == null || b == null)
			return a == b ? 0 : (a == null ? -1 : 1);
		return ignoreCase ? a.compareToIgnoreCase(b) : a.compareTo(b);
	}

	/** Position of an item in a comma-separated list, ignoring case; -1 when absent. */
	public static int compare(String list, String item)
	{
		if (list == null)
			return -1;
		return indexOfIgnoreCase(split(list, ","), item);
	}

	/** Position of an item in a list, ignoring case; -1 when absent. */
	public static int compare(String[] list, String item)
	{
		if (list == null)
			return -1;
		return indexOfIgnoreCase(list, item);
	}

	public static boolean startsWith(String value, String prefix, boolean ignoreCase)
	{
		if (value == null || prefix == null || prefix.length() > value.length())
			return false;
		return value.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
	}

	public static boolean startsWith3(String value, String prefix, boolean ignoreCase)
	{
		return startsWith(value, prefix, ignoreCase);
	}

	public static boolean startsWith(String value, String prefix)
	{
		return startsWith(value, prefix, false);
	}

	public static boolean startsWithIgnoreCase(String value, String prefix)
	{
		return startsWith(value, prefix, true);
	}

	public static boolean endsWith(String value, String suffix, boolean ignoreCase)
	{
		if (value == null || suffix == null || suffix.length() > value.length())
			return false;
		return value.regionMatches(ignoreCase, value.length() - suffix.length(), suffix, 0, suffix.length());
	}

	public static boolean regionMatches(String a, int aOffset, String b, int bOffset, int length)
	{
		if (a == null || b == null)
			return false;
		return a.regionMatches(true, aOffset, b, bOffset, length);
	}

	/** Compares the rest of a from aOffset with the rest of b from bOffset, ignoring case. */
	public static boolean regionMatches(String a, int aOffset, String b, int bOffset)
	{
		if (a == null || b == null)
			return false;
		int length = a.length() - aOffset;
		if (length != b.length() - bOffset)
			return false;
		return a.regionMatches(true, aOffset, b, bOffset, length);
	}

	public static boolean contains(String value, String part)
	{
		return value != null && part != null && value.indexOf(part) >= 0;
	}

	public static boolean contains(String value, String part, boolean ignoreCase)
	{
		if (value == null || part == null)
			return false;
		if (!ignoreCase)
			return value.indexOf(part) >= 0;
		return value.toLowerCase(Locale.ROOT).indexOf(part.toLowerCase(Locale.ROOT)) >= 0;
	}

	public static boolean containsIgnoreCase(String value, String part)
	{
		return contains(value, part, true);
	}

	public static boolean contains(String[] values, String value)
	{
		return indexOf(values, value) >= 0;
	}

	public static boolean containsString(String[] values, String value, boolean ignoreCase)
	{
		return values != null && containsString(Arrays.asList(values), value, ignoreCase);
	}

	public static boolean containsString(List values, String value, boolean ignoreCase)
	{
		if (values == null)
			return false;
		for (Object item : values)
		{
			String s = item == null ? null : item.toString();
			if (ignoreCase ? equalsIgnoreCase(s, value) : equalsNullSafe(s, value))
				return true;
		}
		return false;
	}

	public static boolean isIncluded(String value, String[] values)
	{
		return containsString(values, value, true);
	}

	/** True when any of the SQL LIKE patterns matches the value. */
	public static boolean containsLike(String[] patterns, String value)
	{
		if (patterns == null || value == null)
			return false;
		for (String p : patterns)
		{
			if (p != null && matchesLike(p, value))
				return true;
		}
		return false;
	}

	public static int indexOf(String[] values, String value)
	{
		if (values == null)
			return -1;
		for (int i = 0; i < values.length; i++)
		{
			if (equalsNullSafe(values[i], value))
				return i;
		}
		return -1;
	}

	public static int indexOfIgnoreCase(String[] values, String value)
	{
		if (values == null)
			return -1;
		for (int i = 0; i < values.length; i++)
		{
			if (equalsIgnoreCase(values[i], value))
				return i;
		}
		return -1;
	}

	public static boolean isAfter(Timestamp value, Timestamp limit)
	{
		return value != null && limit != null && value.after(limit);
	}

	public static boolean isBefore(Timestamp value, Timestamp limit)
	{
		return value != null && limit != null && value.before(limit);
	}

	// ---------------------------------------------------------------- LIKE and wildcards

	/** SQL LIKE match without regard to case: % any run, _ one character, backslash escapes. */
	public static boolean matchesLike(String pattern, String value)
	{
		if (pattern == null || value == null)
			return pattern == value;
		StringBuilder regex = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++)
		{
			char c = pattern.charAt(i);
			if (c == '\\' && i + 1 < pattern.length())
				regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
			else if (c == '%')
				regex.append(".*");
			else if (c == '_')
				regex.append('.');
			else
				regex.append(Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
	}

	/** Wildcard match without regard to case: * any run, ? one character. */
	public static boolean matches(String value, String wildcard)
	{
		if (value == null || wildcard == null)
			return value == wildcard;
		StringBuilder regex = new StringBuilder();
		for (int i = 0; i < wildcard.length(); i++)
		{
			char c = wildcard.charAt(i);
			if (c == '*')
				regex.append(".*");
			else if (c == '?')
				regex.append('.');
			else
				regex.append(Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
	}

	/** Turns a SQL LIKE pattern into a * and ? wildcard; escaped % and _ stay literal. */
	public static String likeToWildcard(String pattern)
	{
		if (pattern == null)
			return null;
		StringBuilder sb = new StringBuilder(pattern.length());
		for (int i = 0; i < pattern.length(); i++)
		{
			char c = pattern.charAt(i);
			if (c == '\\' && i + 1 < pattern.length())
				sb.append(pattern.charAt(++i));
			else if (c == '%')
				sb.append('*');
			else if (c == '_')
				sb.append('?');
			else
				sb.append(c);
		}
		return sb.toString();
	}

	public static String convertLikePattern(String pattern)
	{
		return likeToWildcard(pattern);
	}

	/**
	 * Reads a LIKE pattern: writes its literal text, escapes removed, to literal (when given) and
	 * returns true when it holds an unescaped wildcard.
	 */
	public static boolean processLikePattern(String pattern, StringBuilder literal)
	{
		boolean wildcard = false;
		if (pattern == null)
			return false;
		if (literal == null)
			literal = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++)
		{
			char c = pattern.charAt(i);
			if (c == '\\' && i + 1 < pattern.length())
				literal.append(pattern.charAt(++i));
			else
			{
				if (c == '%' || c == '_')
					wildcard = true;
				literal.append(c);
			}
		}
		return wildcard;
	}

	/** Replaces each of the given escape characters with the one escape character. */
	public static String collapseEscapes(String value, char[] escapeChars, char escape)
	{
		if (value == null || escapeChars == null)
			return value;
		for (char c : escapeChars)
			value = value.replace(c, escape);
		return value;
	}

	public static String escapeLike(String value)
	{
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length() + 4);
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c == '%' || c == '_' || c == '\\')
				sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

	public static String unescapeLike(String value)
	{
		if (value == null || value.indexOf('\\') < 0)
			return value;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length())
				c = value.charAt(++i);
			sb.append(c);
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- case

	public static String toUpperCase(String value)
	{
		return value == null ? null : value.toUpperCase();
	}

	public static String toLowerCase(String value)
	{
		return value == null ? null : value.toLowerCase();
	}

	public static String toLower(String value)
	{
		return toLowerCase(value);
	}

	public static String toUpperCaseInvariant(String value)
	{
		return value == null ? null : value.toUpperCase(Locale.ROOT);
	}

	public static String toLowerCaseInvariant(String value)
	{
		return value == null ? null : value.toLowerCase(Locale.ROOT);
	}

	public static String toUpperCaseIdentifier(String value)
	{
		return toUpperCaseInvariant(value);
	}

	public static String toLowerCaseIdentifier(String value)
	{
		return toLowerCaseInvariant(value);
	}

	// ---------------------------------------------------------------- substrings

	public static String substring(String value, int begin, int end)
	{
		return value.substring(begin, end);
	}

	public static String substring(String value, int begin)
	{
		return value.substring(begin);
	}

	public static String substringFrom(String value, int begin)
	{
		return value.substring(begin);
	}

	public static String sliceFrom(String value, int begin)
	{
		return value.substring(begin);
	}

	public static String slice(StringBuilder value, int begin, int end)
	{
		return value.substring(begin, end);
	}

	public static String replace(String value, String search, String replacement)
	{
		return value == null || isEmpty(search) ? value : value.replace(search, replacement == null ? "" : replacement);
	}

	public static String replaceRegex(String value, String regex, String replacement)
	{
		return value == null ? null : value.replaceAll(regex, replacement);
	}

	public static String quoteRegex(String value)
	{
		return Pattern.quote(value);
	}

	/** Removes the given characters from both ends; with none given, whitespace is removed. */
	public static String stripChars(String value, char[] chars)
	{
		if (value == null)
			return null;
		int start = 0, end = value.length();
		while (start < end && isStripped(value.charAt(start), chars))
			start++;
		while (end > start && isStripped(value.charAt(end - 1), chars))
			end--;
		return value.substring(start, end);
	}

	public static String trim(String value, char[] chars)
	{
		return stripChars(value, chars);
	}

	public static String trimEnd(String value, char[] chars)
	{
		if (value == null)
			return null;
		int end = value.length();
		while (end > 0 && isStripped(value.charAt(end - 1), chars))
			end--;
		return value.substring(0, end);
	}

	private static boolean isStripped(char c, char[] chars)
	{
		if (chars == null || chars.length == 0)
			return Character.isWhitespace(c);
		for (char s : chars)
		{
			if (s == c)
				return true;
		}
		return false;
	}

	public static String trimLeading(String value)
	{
		if (value == null)
			return null;
		int start = 0;
		while (start < value.length() && Character.isWhitespace(value.charAt(start)))
			start++;
		return value.substring(start);
	}

	public static String trimLeading(String value, char c)
	{
		if (value == null)
			return null;
		int start = 0;
		while (start < value.length() && value.charAt(start) == c)
			start++;
		return value.substring(start);
	}

	public static String trimTrailing(String value)
	{
		return trimEnd(value, null);
	}

	public static String trimTrailing(String value, char c)
	{
		return trimEnd(value, new char[] { c });
	}

	/** Trims each line and drops blank ones, joining them with CRLF. */
	public static String trimLines(String value)
	{
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (String line : value.split("\r\n|\r|\n"))
		{
			line = line.trim();
			if (line.length() == 0)
				continue;
			if (sb.length() > 0)
				sb.append("\r\n");
			sb.append(line);
		}
		return sb.toString();
	}

	/** Pads with spaces, or cuts, to exactly length characters; left pads on the left. */
	public static String padOrTruncate(String value, int length, boolean left)
	{
		if (value == null)
			value = "";
		if (value.length() >= length)
			return value.substring(0, length);
		StringBuilder sb = new StringBuilder(length);
		if (!left)
			sb.append(value);
		for (int i = value.length(); i < length; i++)
			sb.append(' ');
		if (left)
			sb.append(value);
		return sb.toString();
	}

	public static String reverse(String value)
	{
		return value == null ? null : new StringBuilder(value).reverse().toString();
	}

	// ---------------------------------------------------------------- split and join

	public static String[] split(String value, String delimiters)
	{
		return split(value, delimiters, true, false);
	}

	public static String[] split(String value, String delimiters, boolean trim)
	{
		return split(value, delimiters, trim, false);
	}

	/** Splits at any of the delimiter characters. */
	public static String[] split(String value, String delimiters, boolean trim, boolean includeEmpty)
	{
		return split(value, trim, delimiters.toCharArray(), includeEmpty, false, false);
	}

	public static String[] split(String value, char delimiter)
	{
		return split(value, true, new char[] { delimiter }, false, false, false);
	}

	public static String[] split(String value, boolean trim, String delimiters)
	{
		return split(value, trim, delimiters.toCharArray(), false, false, false);
	}

	public static String[] split(String value, boolean trim, String delimiters, boolean includeEmpty)
	{
		return split(value, trim, delimiters.toCharArray(), includeEmpty, false, false);
	}

	public static String[] split(String value, boolean trim, char delimiter)
	{
		return split(value, trim, new char[] { delimiter }, false, false, false);
	}

	public static String[] split(String value, boolean trim, char[] delimiters, boolean includeEmpty, boolean quoted)
	{
		return split(value, trim, delimiters, includeEmpty, quoted, false);
	}

	/**
	 * Splits at any of the delimiters. With quoted, delimiters inside double quotes do not split;
	 * with unquote, the quotes around a field are then removed.
	 */
	public static String[] split(String value, boolean trim, char[] delimiters, boolean includeEmpty, boolean quoted, boolean unquote)
	{
		List<String> fields = new ArrayList<String>();
		if (value == null || value.length() == 0)
			return new String[0];
		StringBuilder field = new StringBuilder();
		boolean inQuotes = false;
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (quoted && c == '"')
			{
				inQuotes = !inQuotes;
				field.append(c);
			}
			else if (!inQuotes && isStripped(c, delimiters) && delimiters.length > 0)
			{
				addField(fields, field.toString(), trim, includeEmpty, unquote);
				field.setLength(0);
			}
			else
				field.append(c);
		}
		addField(fields, field.toString(), trim, includeEmpty, unquote);
		return fields.toArray(new String[0]);
	}

	private static void addField(List<String> fields, String field, boolean trim, boolean includeEmpty, boolean unquote)
	{
		if (trim)
			field = field.trim();
		if (unquote && field.length() >= 2 && field.charAt(0) == '"' && field.charAt(field.length() - 1) == '"')
			field = field.substring(1, field.length() - 1).replace("\"\"", "\"");
		if (field.length() > 0 || includeEmpty)
			fields.add(field);
	}

	public static String[] splitList(String value, String delimiters, boolean trim)
	{
		return split(value, delimiters, trim, false);
	}

	/** Splits at the whole separator text, keeping empty fields. */
	public static String[] splitOn(String value, String separator)
	{
		if (value == null)
			return new String[0];
		return value.split(Pattern.quote(separator), -1);
	}

	/** Splits a comma-separated line; quoted fields may hold commas. */
	public static String[] splitCsv(String value, boolean trim)
	{
		return split(value, trim, new char[] { ',' }, true, true, true);
	}

	public static String[] tokenize(String value, String delimiters)
	{
		return split(value, delimiters, false, false);
	}

	public static String[] tokenize(String value, String delimiters, boolean trim, boolean includeEmpty)
	{
		return split(value, delimiters, trim, includeEmpty);
	}

	public static String[] tokenize(String value, boolean trim, String delimiters)
	{
		return split(value, trim, delimiters);
	}

	public static String join(String separator, String[] values)
	{
		return values == null ? "" : joinRange(separator, values, 0, values.length);
	}

	public static String join(String[] values, String separator)
	{
		return join(separator, values);
	}

	public static String join(String separator, List<String> values)
	{
		return values == null ? "" : join(separator, values.toArray(new String[0]));
	}

	/** Joins the values; skipEmpty leaves out null and empty ones. */
	public static String join(String separator, String[] values, boolean skipEmpty)
	{
		if (values == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (String v : values)
		{
			if (skipEmpty && isEmpty(v))
				continue;
			if (sb.length() > 0)
				sb.append(separator);
			sb.append(v);
		}
		return sb.toString();
	}

	public static String joinWithSeparator(String separator, String[] values)
	{
		return join(separator, values);
	}

	public static String joinRange(String separator, String[] values, int start, int count)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = start; i < start + count && i < values.length; i++)
		{
			if (i > start)
				sb.append(separator);
			sb.append(values[i]);
		}
		return sb.toString();
	}

	public static String[] skipElements(String[] values, int count)
	{
		if (values == null || count >= values.length)
			return new String[0];
		return Arrays.copyOfRange(values, count, values.length);
	}

	public static String[] sortArray(String[] values)
	{
		String[] sorted = values.clone();
		Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
		return sorted;
	}

	public static ArrayList<String> toList(String[] values)
	{
		return values == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(values));
	}

	public static String[] toArray(List<String> values)
	{
		return values.toArray(new String[0]);
	}

	public static void addAll(List<String> list, String[] values)
	{
		if (values != null)
			Collections.addAll(list, values);
	}

	/**
	 * The map's keys in sorted order, so output built from them does not depend on hashing.
	 */
	public static String[] getKeys(Map<String, ?> map)
	{
		String[] keys = getKeysInMapOrder(map);
		Arrays.sort(keys);
		return keys;
	}

	/**
	 * The map's keys in the map's own iteration order.
	 */
	public static String[] getKeysInMapOrder(Map<String, ?> map)
	{
		return map.keySet().toArray(new String[0]);
	}

	public static <K> Enumeration<K> keysEnumeration(Map<K, ?> map)
	{
		return Collections.enumeration(new ArrayList<K>(map.keySet()));
	}

	/** Splits "a=1&b=2" into keys and values, URL-decoding both. */
	public static void parseKeyValuePairs(String text, Vector<String> keys, Vector<String> values) throws CodedException2
	{
		if (isEmpty(text))
			return;
		for (String pair : text.split("&"))
		{
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			keys.add(urlDecode(eq < 0 ? pair : pair.substring(0, eq)));
			values.add(eq < 0 ? "" : urlDecode(pair.substring(eq + 1)));
		}
	}

	// ---------------------------------------------------------------- messages and formatting

	/** Fills {0}, {1}... with the arguments; a placeholder with no argument stays as written. */
	public static String formatMessage(String pattern, String[] args)
	{
		if (pattern == null)
			return null;
		StringBuilder sb = new StringBuilder(pattern.length() + 16);
		int i = 0;
		while (i < pattern.length())
		{
			char c = pattern.charAt(i);
			int close;
			if (c == '{' && (close = pattern.indexOf('}', i + 1)) > i + 1)
			{
				String index = pattern.substring(i + 1, close);
				if (isDigits(index))
				{
					int n = Integer.parseInt(index);
					if (args != null && n < args.length)
					{
						sb.append(args[n]);
						i = close + 1;
						continue;
					}
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	public static String formatMessage(String pattern, String arg0)
	{
		return formatMessage(pattern, new String[] { arg0 });
	}

	public static String formatMessage(String pattern, String arg0, String arg1)
	{
		return formatMessage(pattern, new String[] { arg0, arg1 });
	}

	public static String formatMessage(String pattern, String arg0, String arg1, String arg2)
	{
		return formatMessage(pattern, new String[] { arg0, arg1, arg2 });
	}

	public static String formatMessage(String pattern, String arg0, String arg1, String arg2, String arg3)
	{
		return formatMessage(pattern, new String[] { arg0, arg1, arg2, arg3 });
	}

	/**
	 * With useFormat, the pattern is a MessageFormat whose single quotes print as written (doubled
	 * first, as MessageFormatter does), so '{0}' is filled; otherwise placeholders take the plain text.
	 */
	public static String formatMessage(String pattern, boolean useFormat, Object[] args)
	{
		if (useFormat)
			return MessageFormat.format(pattern.replace("'", "''"), args);
		String[] text = new String[args == null ? 0 : args.length];
		for (int i = 0; i < text.length; i++)
			text[i] = String.valueOf(args[i]);
		return formatMessage(pattern, text);
	}

	public static String formatMessage(String pattern, boolean useFormat, String arg0, String arg1, String arg2, int arg3)
	{
		return formatMessage(pattern, useFormat, new Object[] { arg0, arg1, arg2, Integer.valueOf(arg3) });
	}

	public static String format(String pattern, String arg0)
	{
		return formatMessage(pattern, arg0);
	}

	public static String format(String pattern, String[] args)
	{
		return formatMessage(pattern, args);
	}

	public static String formatText(String pattern, String[] args)
	{
		return formatMessage(pattern, args);
	}

	public static String formatWithArg(String pattern, String arg)
	{
		return formatMessage(pattern, arg);
	}

	public static String formatWithArgument(String pattern, String arg)
	{
		return formatMessage(pattern, arg);
	}

	public static String getMessage(Throwable e)
	{
		if (e == null)
			return "";
		String message = e.getMessage();
		return message == null ? e.getClass().getName() : message;
	}

	/** The error code of an object, its class name: function errors carry it. */
	public static String getClassName(Object o)
	{
		return o == null ? "" : o.getClass().getSimpleName();
	}

	public static String nameOf(Object o)
	{
		return getClassName(o);
	}

	public static String getErrorCode(Object o)
	{
		return getClassName(o);
	}

	public static String getStackTraceText(Throwable e)
	{
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static String getStackTraceString(Throwable e)
	{
		return getStackTraceText(e);
	}

	/** The exception and its message, for display. */
	public static String toDisplayString(Throwable e)
	{
		return e.getClass().getSimpleName() + ": " + getMessage(e);
	}

	public static Throwable findCause(Throwable e, Class type)
	{
		for (Throwable t = e; t != null; t = t.getCause())
		{
			if (type.isInstance(t))
				return t;
			if (t.getCause() == t)
				break;
		}
		return null;
	}

	public static String formatInt(int value)
	{
		return Integer.toString(value);
	}

	public static String formatIntInvariant(int value)
	{
		return Integer.toString(value);
	}

	public static String valueOf(int value)
	{
		return Integer.toString(value);
	}

	public static String formatLong(long value)
	{
		return Long.toString(value);
	}

	public static String formatBoolean(boolean value)
	{
		return value ? "true" : "false";
	}

	/** Decimal text with no exponent and no trailing ".0" for whole numbers. */
	public static String formatDouble(double value)
	{
		if (Double.isNaN(value) || Double.isInfinite(value))
			return Double.toString(value);
		if (value == Math.rint(value) && Math.abs(value) < 1e15)
			return Long.toString((long) value);
		return new BigDecimal(Double.toString(value)).stripTrailingZeros().toPlainString();
	}

	/** Decimal text, left-padded with zeros to at least digits digits. */
	public static String formatNumber(long value, int digits)
	{
		String s = Long.toString(Math.abs(value));
		StringBuilder sb = new StringBuilder();
		if (value < 0)
			sb.append('-');
		for (int i = s.length(); i < digits; i++)
			sb.append('0');
		return sb.append(s).toString();
	}

	public static String toPlainStringWithoutTrailingZeros(BigDecimal value)
	{
		return value == null ? null : value.stripTrailingZeros().toPlainString();
	}

	// ---------------------------------------------------------------- parsing

	public static boolean parseBoolean(String value, boolean def)
	{
		if (isBlank(value))
			return def;
		String v = value.trim();
		if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on") || v.equals("1"))
			return true;
		if (v.equalsIgnoreCase("false") || v.equalsIgnoreCase("no") || v.equalsIgnoreCase("off") || v.equals("0"))
			return false;
		return def;
	}

	/** As parseBoolean, but text that is not a boolean is an error rather than the default. */
	public static boolean parseBooleanStrict(String value, boolean def) throws CodedException2
	{
		if (isBlank(value))
			return def;
		String v = value.trim();
		if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on") || v.equals("1"))
			return true;
		if (v.equalsIgnoreCase("false") || v.equalsIgnoreCase("no") || v.equalsIgnoreCase("off") || v.equals("0"))
			return false;
		throw new ClientException("Error parsing boolean value [" + value + "].");
	}

	public static boolean parseBooleanStrict(Object value, boolean def) throws CodedException2
	{
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue();
		return parseBooleanStrict(value == null ? null : value.toString(), def);
	}

	public static boolean toBooleanOrDefault(String value, boolean def)
	{
		return parseBoolean(value, def);
	}

	public static boolean toBoolean(String value, boolean def)
	{
		return parseBoolean(value, def);
	}

	public static int parseInt(String value)
	{
		return Integer.parseInt(value.trim());
	}

	/** The integer in the text, or def when it is empty; text that is not an integer is an error. */
	public static int parseInt(String value, int def) throws CodedException2
	{
		if (isBlank(value))
			return def;
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			throw new ClientException("Error parsing integer value [" + value + "].");
		}
	}

	/** The integer in the text, or def when it is empty or not an integer. */
	public static int parseIntOrDefault(String value, int def)
	{
		try
		{
			return value == null ? def : Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	public static int toInt(String value)
	{
		return parseIntOrDefault(value, -1);
	}

	public static long parseLong(String value)
	{
		return Long.parseLong(value.trim());
	}

	public static long parseLong(String value, long def)
	{
		try
		{
			return value == null ? def : Long.parseLong(value.trim());
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	public static double parseDouble(String value, double def)
	{
		try
		{
			return value == null ? def : Double.parseDouble(value.trim());
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	public static float parseFloat(String value, float def)
	{
		try
		{
			return value == null ? def : Float.parseFloat(value.trim());
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	private static Number parseNumber(String value, NumberFormat format)
	{
		if (isBlank(value))
			return null;
		String v = value.trim();
		ParsePosition pos = new ParsePosition(0);
		Number n = format.parse(v, pos);
		return pos.getIndex() == v.length() ? n : null;
	}

	public static double parseDouble(String value, double def, NumberFormat format)
	{
		Number n = parseNumber(value, format);
		return n == null ? def : n.doubleValue();
	}

	public static double parseDouble(String value, double def, Locale locale)
	{
		return parseDouble(value, def, NumberFormat.getInstance(locale));
	}

	public static float parseFloat(String value, float def, Locale locale)
	{
		return (float) parseDouble(value, def, locale);
	}

	public static int parseInt(String value, int def, Locale locale)
	{
		Number n = parseNumber(value, NumberFormat.getIntegerInstance(locale));
		return n == null || n.longValue() != n.intValue() ? def : n.intValue();
	}

	public static long parseLong(String value, long def, Locale locale)
	{
		Number n = parseNumber(value, NumberFormat.getIntegerInstance(locale));
		return n == null ? def : n.longValue();
	}

	public static short parseShort(String value, short def, Locale locale)
	{
		int n = parseInt(value, Integer.MIN_VALUE, locale);
		return n < Short.MIN_VALUE || n > Short.MAX_VALUE ? def : (short) n;
	}

	public static byte parseByte(String value, byte def, Locale locale)
	{
		int n = parseInt(value, Integer.MIN_VALUE, locale);
		return n < Byte.MIN_VALUE || n > Byte.MAX_VALUE ? def : (byte) n;
	}

	public static BigDecimal parseBigDecimal(String value, BigDecimal def, Locale locale)
	{
		java.text.DecimalFormat format = (java.text.DecimalFormat) NumberFormat.getInstance(locale);
		format.setParseBigDecimal(true);
		Number n = parseNumber(value, format);
		return n == null ? def : (BigDecimal) n;
	}

	/** A size such as "10MB", "512 KB" or "100" (bytes); -1 when it does not parse. */
	public static long parseSizeBytes(String value)
	{
		if (isBlank(value))
			return -1;
		String v = value.trim().toUpperCase(Locale.ROOT);
		long factor = 1;
		String[] units = { "TB", "GB", "MB", "KB", "B" };
		long[] factors = { 1L << 40, 1L << 30, 1L << 20, 1L << 10, 1 };
		for (int i = 0; i < units.length; i++)
		{
			if (v.endsWith(units[i]))
			{
				factor = factors[i];
				v = v.substring(0, v.length() - units[i].length()).trim();
				break;
			}
		}
		long n = parseLong(v, -1);
		return n < 0 ? -1 : n * factor;
	}

	public static boolean isDigits(String value)
	{
		if (isEmpty(value))
			return false;
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c < '0' || c > '9')
				return false;
		}
		return true;
	}

	public static boolean isInteger(String value)
	{
		if (isEmpty(value))
			return false;
		int start = value.charAt(0) == '-' || value.charAt(0) == '+' ? 1 : 0;
		return isDigits(value.substring(start));
	}

	public static boolean isDouble(String value)
	{
		if (isBlank(value))
			return false;
		try
		{
			Double.parseDouble(value.trim());
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	/** Digits with an optional sign and, when allowDecimal, one decimal point. */
	public static boolean isNumeric(String value, boolean allowDecimal)
	{
		if (isEmpty(value))
			return false;
		int i = value.charAt(0) == '-' || value.charAt(0) == '+' ? 1 : 0;
		boolean digits = false, point = false;
		for (; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c >= '0' && c <= '9')
				digits = true;
			else if (c == '.' && allowDecimal && !point)
				point = true;
			else
				return false;
		}
		return digits;
	}

	public static long parseHexValue(String hex)
	{
		return Long.parseLong(hex.trim(), 16);
	}

	/** The unsigned decimal value of a hex string of up to 16 digits. */
	public static String toDecimalString(String hex)
	{
		return Long.toUnsignedString(Long.parseUnsignedLong(hex.trim(), 16));
	}

	/** Hex text, with or without spaces and colons, to bytes. */
	public static byte[] parseBytes(String hex)
	{
		return fromHex(hex.replace(" ", "").replace(":", ""));
	}

	// ---------------------------------------------------------------- hex

	public static String toHex(byte[] data)
	{
		return data == null ? "" : toHex(data, 0, data.length);
	}

	public static String toHex(byte[] data, int offset, int length)
	{
		char[] out = new char[length * 2];
		for (int i = 0; i < length; i++)
		{
			int b = data[offset + i] & 0xff;
			out[i * 2] = HEX[b >> 4];
			out[i * 2 + 1] = HEX[b & 0xf];
		}
		return new String(out);
	}

	public static String toHex(byte[] data, boolean upperCase)
	{
		String s = toHex(data);
		return upperCase ? s.toUpperCase(Locale.ROOT) : s;
	}

	public static String toHexString(byte[] data, int offset, int length)
	{
		return toHex(data, offset, length);
	}

	public static String toHex(byte value)
	{
		return toHex(value & 0xffL, 1, true);
	}

	public static String toHex(char value)
	{
		return Integer.toHexString(value).toUpperCase(Locale.ROOT);
	}

	public static String toHex(int value)
	{
		return Integer.toHexString(value).toUpperCase(Locale.ROOT);
	}

	/** The low bytes bytes of value as hex, two digits a byte. */
	public static String toHex(long value, int bytes, boolean upperCase)
	{
		StringBuilder sb = new StringBuilder(bytes * 2);
		for (int i = bytes * 2 - 1; i >= 0; i--)
			sb.append(HEX[(int) (value >>> (i * 4)) & 0xf]);
		String s = sb.toString();
		return upperCase ? s.toUpperCase(Locale.ROOT) : s;
	}

	public static String toHex(int value, int bytes, boolean upperCase)
	{
		return toHex(value & 0xffffffffL, bytes, upperCase);
	}

	public static String toHex(byte value, int bytes, boolean upperCase)
	{
		return toHex(value & 0xffL, bytes, upperCase);
	}

	public static String toHex(long value, int bytes)
	{
		return toHex(value, bytes, true);
	}

	public static String toHexPadded(long value, int bytes)
	{
		return toHex(value, bytes, true);
	}

	public static String toHexString(short value, int bytes, boolean upperCase)
	{
		return toHex(value & 0xffffL, bytes, upperCase);
	}

	public static String toHexString(int value, boolean upperCase)
	{
		String s = Integer.toHexString(value);
		return upperCase ? s.toUpperCase(Locale.ROOT) : s;
	}

	/** Hex digits in pairs separated by colons, as fingerprints are shown. */
	public static String formatHex(String hex)
	{
		StringBuilder sb = new StringBuilder(hex.length() * 3 / 2);
		for (int i = 0; i < hex.length(); i += 2)
		{
			if (i > 0)
				sb.append(':');
			sb.append(hex, i, Math.min(i + 2, hex.length()));
		}
		return sb.toString();
	}

	public static byte[] fromHex(String hex)
	{
		if (hex == null)
			return new byte[0];
		hex = hex.trim();
		if (hex.length() % 2 != 0)
			hex = "0" + hex;
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++)
		{
			int hi = Character.digit(hex.charAt(i * 2), 16), lo = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0)
				throw new IllegalArgumentException("Invalid hex string: " + hex);
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	/** TLS extension bytes as the hex text the SSLExtensions setting takes. */
	public static String encodeExtensions(byte[] extensions)
	{
		return toHex(extensions);
	}

	/** The SSLExtensions setting's hex text as bytes; spaces and colons are allowed between bytes. */
	public static byte[] parseExtensions(String hex)
	{
		return isBlank(hex) ? new byte[0] : parseBytes(hex.trim());
	}

	public static byte[] hexToBytes(String hex)
	{
		return fromHex(hex);
	}

	public static byte[] decodeHex(String hex)
	{
		return fromHex(hex);
	}

	public static byte[] hexDecode(byte[] hex)
	{
		return fromHex(new String(hex, LATIN1));
	}

	public static long parseHex(String hex)
	{
		return parseHexValue(hex);
	}

	/** Rows of bytesPerLine hex bytes, each followed by its printable text when withText. */
	public static String hexDump(int bytesPerLine, byte[] data, int offset, int length, boolean withText)
	{
		StringBuilder sb = new StringBuilder();
		for (int row = 0; row < length; row += bytesPerLine)
		{
			int n = Math.min(bytesPerLine, length - row);
			for (int i = 0; i < bytesPerLine; i++)
			{
				if (i < n)
					sb.append(toHex(data[offset + row + i], 1, true)).append(' ');
				else if (withText)
					sb.append("   ");
			}
			if (withText)
			{
				sb.append(' ');
				for (int i = 0; i < n; i++)
				{
					int c = data[offset + row + i] & 0xff;
					sb.append(c >= 0x20 && c < 0x7f ? (char) c : '.');
				}
			}
			sb.append(NEWLINE);
		}
		return sb.toString();
	}

	public static String toDump(byte[] data)
	{
		return data == null ? "" : hexDump(16, data, 0, data.length, true);
	}

	/** Bytes as text when they are printable, else as a hex dump. */
	public static String toLogString(byte[] data)
	{
		if (data == null)
			return "";
		return isBinary(data) ? hexDump(16, data, 0, data.length, true) : new String(data, LATIN1);
	}

	public static String formatBytes(byte[] data)
	{
		return data == null ? "" : toHex(data, true);
	}

	/** A value as text for display: bytes and exceptions as their own overloads show them, others by toString. */
	public static String toDisplayString(Object value)
	{
		if (value instanceof byte[])
			return toDisplayString((byte[]) value);
		if (value instanceof Throwable)
			return toDisplayString((Throwable) value);
		return String.valueOf(value);
	}

	public static String toDisplayString(byte[] data)
	{
		return toLogString(data);
	}

	public static String escapeForLog(String value)
	{
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c == '\r' || c == '\n' || c == '\t' || (c >= 0x20 && c != 0x7f))
				sb.append(c);
			else
				sb.append("\\x").append(toHex(c, 1, false));
		}
		return sb.toString();
	}

	private static String toHex(char c, int bytes, boolean upperCase)
	{
		return toHex((long) c, bytes, upperCase);
	}

	// ---------------------------------------------------------------- text and bytes

	public static byte[] encodeString(String value)
	{
		return value == null ? null : value.getBytes(UTF8);
	}

	public static byte[] encodeString(String value, String charset)
	{
		return encode(value, charset);
	}

	/** The big-endian number held in length bytes from offset. */
	public static long encodeString(byte[] data, int offset, int length)
	{
		return readLong(data, offset, length);
	}

	public static byte[] getBytes(String value)
	{
		return encodeString(value);
	}

	public static byte[] getBytes(String value, String charset)
	{
		return encode(value, charset);
	}

	public static byte[] toUtf8Bytes(String value)
	{
		return encodeString(value);
	}

	public static byte[] utf8Bytes(String value)
	{
		return encodeString(value);
	}

	public static byte[] encodeChars(String value)
	{
		return encodeString(value);
	}

	public static byte[] encode(String value, String charset)
	{
		if (value == null)
			return null;
		return value.getBytes(charsetOf(charset));
	}

	public static byte[] encodeWith(String value, String charset)
	{
		return encode(value, charset);
	}

	public static byte[] encodeText(String value, String charset)
	{
		return encode(value, charset);
	}

	public static String decodeString(byte[] data)
	{
		return data == null ? null : new String(data, UTF8);
	}

	public static String decodeString(byte[] data, int offset, int length)
	{
		return new String(data, offset, length, UTF8);
	}

	public static String decodeString(byte[] data, String charset)
	{
		return decode(data, charset);
	}

	/** The bytes of text such as PEM, one a character. */
	public static byte[] decodeString(String value)
	{
		return toBytes(value);
	}

	/** Base64 decoding of the bytes. */
	public static byte[] decode(byte[] data)
	{
		return decodeBase64(data);
	}

	public static byte[] decode(String value)
	{
		return decodeBase64(value);
	}

	public static String decode(byte[] data, String charset)
	{
		return data == null ? null : new String(data, charsetOf(charset));
	}

	public static String decode(byte[] data, int offset, int length, String charset)
	{
		return new String(data, offset, length, charsetOf(charset));
	}

	public static String decodeWith(byte[] data, String charset)
	{
		return decode(data, charset);
	}

	public static String decodeText(byte[] data, String charset)
	{
		return decode(data, charset);
	}

	public static String decodeWithCharset(byte[] data, String charset)
	{
		return decode(data, charset);
	}

	public static String decodeDefault(byte[] data)
	{
		return new String(data, Charset.defaultCharset());
	}

	public static String decodeUtf8(byte[] data)
	{
		return decodeString(data);
	}

	public static String bytesToUtf8String(byte[] data)
	{
		return decodeString(data);
	}

	public static String toUtf8String(byte[] data)
	{
		return decodeString(data);
	}

	public static String fromBytes(byte[] data)
	{
		return decodeString(data);
	}

	public static String fromBytes(byte[] data, int offset, int length)
	{
		return decodeString(data, offset, length);
	}

	public static String decodeChars(byte[] data)
	{
		return decodeString(data);
	}

	private static Charset charsetOf(String charset)
	{
		if (isEmpty(charset))
			return UTF8;
		return Charset.forName(charset);
	}

	public static boolean isUtf8(String charset)
	{
		return charset == null || charset.length() == 0 || charset.equalsIgnoreCase("UTF-8") || charset.equalsIgnoreCase("UTF8");
	}

	public static boolean isValidUtf8(byte[] data)
	{
		try
		{
			UTF8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(data));
			return true;
		}
		catch (CharacterCodingException e)
		{
			return false;
		}
	}

	// One byte a character, so any bytes survive the trip to text and back.

	public static byte[] toBytes(String value)
	{
		return value == null ? null : value.getBytes(LATIN1);
	}

	public static byte[] toBytes(String value, String charset)
	{
		return encode(value, charset);
	}

	public static byte[] stringToBytes(String value)
	{
		return toBytes(value);
	}

	public static byte[] toLatin1Bytes(String value)
	{
		return toBytes(value);
	}

	public static byte[] toByteArray(String value)
	{
		return toBytes(value);
	}

	public static byte[] asCodes(String value)
	{
		return toBytes(value);
	}

	public static byte[] decodeBytes(String value)
	{
		return toBytes(value);
	}

	public static byte[] getHeaderBytes(String value)
	{
		return toBytes(value);
	}

	public static String bytesToString(byte[] data)
	{
		return data == null ? null : new String(data, LATIN1);
	}

	public static String bytesToString(byte[] data, int offset, int length)
	{
		return new String(data, offset, length, LATIN1);
	}

	public static String bytesToText(byte[] data)
	{
		return bytesToString(data);
	}

	public static String toText(byte[] data)
	{
		return bytesToString(data);
	}

	public static String toText(byte[] data, int offset, int length)
	{
		return bytesToString(data, offset, length);
	}

	public static String asString(byte[] data)
	{
		return bytesToString(data);
	}

	public static String toRawText(byte[] data)
	{
		return bytesToString(data);
	}

	public static String toStringValue(byte[] data)
	{
		return bytesToString(data);
	}

	public static String toString(byte[] data)
	{
		return bytesToString(data);
	}

	public static String getString(byte[] data, int offset, int length)
	{
		return bytesToString(data, offset, length);
	}

	public static String fromRange(byte[] data, int offset, int length)
	{
		return bytesToString(data, offset, length);
	}

	public static String readField(byte[] data, int offset, int length)
	{
		return bytesToString(data, offset, length);
	}

	public static String readFixedString(byte[] data, int offset, int length)
	{
		return bytesToString(data, offset, length);
	}

	public static String readString(byte[] data, int offset, int length)
	{
		return bytesToString(data, offset, length);
	}

	public static String readText(byte[] data, int offset, int length)
	{
		return bytesToString(data, offset, length);
	}

	public static byte[] toAsciiBytes(String value)
	{
		return value == null ? null : value.getBytes(StandardCharsets.US_ASCII);
	}

	public static byte[] asciiBytes(String value)
	{
		return toAsciiBytes(value);
	}

	public static byte[] encodeAscii(String value)
	{
		return toAsciiBytes(value);
	}

	public static byte[] symbolToBytes(String value)
	{
		return toAsciiBytes(value);
	}

	public static String toAsciiString(byte[] data)
	{
		return data == null ? null : new String(data, StandardCharsets.US_ASCII);
	}

	public static String decodeAscii(byte[] data)
	{
		return toAsciiString(data);
	}

	public static String decodeAscii(byte[] data, int offset, int length)
	{
		return new String(data, offset, length, StandardCharsets.US_ASCII);
	}

	public static String toAscii(byte[] data)
	{
		return toAsciiString(data);
	}

	public static boolean isAscii(String value)
	{
		if (value == null)
			return true;
		for (int i = 0; i < value.length(); i++)
		{
			if (value.charAt(i) > 0x7f)
				return false;
		}
		return true;
	}

	/** A host name in its ASCII (IDNA) form. */
	public static String toAscii(String value)
	{
		return value == null ? null : java.net.IDN.toASCII(value, java.net.IDN.ALLOW_UNASSIGNED);
	}

	/** True when the bytes hold a control character other than tab, CR and LF. */
	public static boolean isBinary(byte[] data)
	{
		if (data == null)
			return false;
		for (byte b : data)
		{
			int c = b & 0xff;
			if ((c < 0x20 && c != '\t' && c != '\r' && c != '\n') || c == 0x7f)
				return true;
		}
		return false;
	}

	public static boolean isBinaryEncoded(byte[] data)
	{
		return isBinary(data);
	}

	/** True for text that is Base64 or hex rather than raw bytes. */
	public static boolean isEncoded(String value)
	{
		if (isBlank(value))
			return false;
		String v = value.replaceAll("\\s", "");
		return v.matches("[0-9A-Fa-f]+") && v.length() % 2 == 0 || v.matches("[A-Za-z0-9+/]+={0,2}") && v.length() % 4 == 0;
	}

	/** True when the text holds a %XX escape and decodes cleanly. */
	public static boolean isUrlEncoded(String value)
	{
		if (value == null || !Pattern.compile("%[0-9A-Fa-f]{2}").matcher(value).find())
			return false;
		try
		{
			URLDecoder.decode(value, UTF8);
			return true;
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
	}

	// ---------------------------------------------------------------- byte arrays

	public static byte[] copyBytes(byte[] data)
	{
		return data == null ? null : data.clone();
	}

	public static byte[] copy(byte[] data)
	{
		return copyBytes(data);
	}

	public static byte[] cloneBytes(byte[] data)
	{
		return copyBytes(data);
	}

	public static byte[] copyOf(byte[] data)
	{
		return copyBytes(data);
	}

	/** Copy of length bytes from offset. */
	public static byte[] copyRange(byte[] data, int offset, int length)
	{
		byte[] out = new byte[length];
		System.arraycopy(data, offset, out, 0, length);
		return out;
	}

	public static byte[] copyBytes(byte[] data, int offset, int length)
	{
		return copyRange(data, offset, length);
	}

	public static byte[] subArray(byte[] data, int offset, int length)
	{
		return copyRange(data, offset, length);
	}

	public static byte[] subarray(byte[] data, int offset, int length)
	{
		return copyRange(data, offset, length);
	}

	public static byte[] subBytes(byte[] data, int offset, int length)
	{
		return copyRange(data, offset, length);
	}

	public static byte[] slice(byte[] data, int offset, int length)
	{
		return copyRange(data, offset, length);
	}

	public static byte[] readBytes(byte[] data, int offset, int length)
	{
		return copyRange(data, offset, length);
	}

	public static String substring(byte[] data, int offset, int length)
	{
		return bytesToString(data, offset, length);
	}

	/** Copy of the bytes from begin up to end. */
	public static byte[] copyOfRange(byte[] data, int begin, int end)
	{
		return Arrays.copyOfRange(data, begin, end);
	}

	public static byte[] concat(byte[] a, byte[] b)
	{
		byte[] out = new byte[a.length + b.length];
		System.arraycopy(a, 0, out, 0, a.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	/** The first length bytes, or all of them when there are fewer. */
	public static byte[] truncateBytes(int length, byte[] data)
	{
		return data.length <= length ? data.clone() : copyRange(data, 0, length);
	}

	/** Exactly length bytes: cut, or padded with zeros at the end. */
	public static byte[] fitBytes(int length, byte[] data)
	{
		return Arrays.copyOf(data, length);
	}

	/** Reverses the bytes in place. */
	public static void reverse(byte[] data)
	{
		for (int i = 0, j = data.length - 1; i < j; i++, j--)
		{
			byte t = data[i];
			data[i] = data[j];
			data[j] = t;
		}
	}

	public static void zero(byte[] data)
	{
		if (data != null)
			Arrays.fill(data, (byte) 0);
	}

	public static boolean bytesEqual(byte[] a, byte[] b)
	{
		return Arrays.equals(a, b);
	}

	public static boolean equalBytes(byte[] a, byte[] b)
	{
		return Arrays.equals(a, b);
	}

	public static boolean equalsBytes(byte[] a, byte[] b)
	{
		return Arrays.equals(a, b);
	}

	public static boolean arraysEqual(byte[] a, byte[] b)
	{
		return Arrays.equals(a, b);
	}

	public static boolean arrayEquals(byte[] a, byte[] b)
	{
		return Arrays.equals(a, b);
	}

	public static boolean bytesMatch(byte[] a, byte[] b)
	{
		return Arrays.equals(a, b);
	}

	public static boolean matchesBytes(byte[] a, byte[] b)
	{
		return Arrays.equals(a, b);
	}

	/** Compares in time that does not depend on where the arrays differ. */
	public static boolean constantTimeEquals(byte[] a, byte[] b)
	{
		return MessageDigest.isEqual(a, b);
	}

	/** Text bytes with line ends made CRLF. */
	public static byte[] normalizeBytes(byte[] data)
	{
		return toBytes(normalizeLines(bytesToString(data)));
	}

	// Big-endian integers in byte arrays.

	public static long readLong(byte[] data, int offset, int length)
	{
		long v = 0;
		for (int i = 0; i < length; i++)
			v = (v << 8) | (data[offset + i] & 0xff);
		return v;
	}

	/** A bigEndian false reads the bytes low first. */
	public static long readLong(byte[] data, int offset, int length, boolean bigEndian)
	{
		if (bigEndian)
			return readLong(data, offset, length);
		long v = 0;
		for (int i = length - 1; i >= 0; i--)
			v = (v << 8) | (data[offset + i] & 0xff);
		return v;
	}

	public static int readInt(byte[] data, int offset, int length)
	{
		return (int) readLong(data, offset, length);
	}

	public static int readInt(byte[] data, int offset)
	{
		return (int) readLong(data, offset, 4);
	}

	public static int getInt(byte[] data, int offset)
	{
		return readInt(data, offset);
	}

	public static int readUInt32(byte[] data, int offset)
	{
		return readInt(data, offset);
	}

	public static int bytesToInt(byte[] data, int offset, int length)
	{
		return readInt(data, offset, length);
	}

	public static long bytesToLong(byte[] data, int offset, int length)
	{
		return readLong(data, offset, length);
	}

	public static int toInt(byte[] data, int offset, int length)
	{
		return readInt(data, offset, length);
	}

	public static int toInt32(byte[] data)
	{
		return readInt(data, 0, data.length);
	}

	public static int readLength(byte[] data, int offset, int length)
	{
		return readInt(data, offset, length);
	}

	public static int parseNumber(String value)
	{
		return parseInt(value);
	}

	public static int parseNumber(byte[] data, int offset, int length)
	{
		return readInt(data, offset, length);
	}

	public static long readNumber(byte[] data, int offset, int length)
	{
		return readLong(data, offset, length);
	}

	public static long unsignedValue(byte[] data, int offset, int length)
	{
		return readLong(data, offset, length);
	}

	/** Little-endian unsigned value, as the sub-authorities of a Windows SID are stored. */
	public static long readInteger(byte[] data, int offset, int length)
	{
		return readLong(data, offset, length, false);
	}

	public static void putLong(long value, byte[] data, int offset, int length)
	{
		for (int i = length - 1; i >= 0; i--)
		{
			data[offset + i] = (byte) value;
			value >>>= 8;
		}
	}

	public static void putUInt(long value, byte[] data, int offset, int length)
	{
		putLong(value, data, offset, length);
	}

	public static void writeLong(long value, byte[] data, int offset, int length)
	{
		putLong(value, data, offset, length);
	}

	public static void writeLongBigEndian(long value, byte[] data, int offset, int length)
	{
		putLong(value, data, offset, length);
	}

	public static void writeNumber(long value, byte[] data, int offset, int length)
	{
		putLong(value, data, offset, length);
	}

	public static byte[] longToBytes(long value, int length)
	{
		byte[] out = new byte[length];
		putLong(value, out, 0, length);
		return out;
	}

	public static byte[] longToBytes(long value)
	{
		return longToBytes(value, 8);
	}

	public static byte[] intToBytes(int value, int length)
	{
		return longToBytes(value & 0xffffffffL, length);
	}

	public static byte[] intToBytes(int value)
	{
		return intToBytes(value, 4);
	}

	public static byte[] intBytes(int value, int length)
	{
		return intToBytes(value, length);
	}

	public static byte[] encodeLength(long value, int length)
	{
		return longToBytes(value, length);
	}

	public static int roundUp(int value, int multiple)
	{
		return multiple <= 0 ? value : (value + multiple - 1) / multiple * multiple;
	}

	// ---------------------------------------------------------------- Base64, PEM and format codes

	public static String encodeBase64String(byte[] data)
	{
		return Base64.getEncoder().encodeToString(data);
	}

	public static String encodeToString(byte[] data)
	{
		return encodeBase64String(data);
	}

	public static String toBase64(byte[] data)
	{
		return encodeBase64String(data);
	}

	public static String encodeBytes(byte[] data)
	{
		return encodeBase64String(data);
	}

	public static String encodeValue(byte[] data)
	{
		return toHex(data);
	}

	/** Base64 text; wrap breaks it into 76-character lines. */
	public static String toBase64(byte[] data, boolean wrap)
	{
		return wrap ? Base64.getMimeEncoder().encodeToString(data) : encodeBase64String(data);
	}

	public static byte[] encodeBase64(byte[] data, boolean wrap)
	{
		return toBytes(toBase64(data, wrap));
	}

	public static byte[] encode(byte[] data, boolean wrap)
	{
		return encodeBase64(data, wrap);
	}

	public static byte[] base64Encode(byte[] data)
	{
		return Base64.getEncoder().encode(data);
	}

	public static byte[] encode(byte[] data)
	{
		return base64Encode(data);
	}

	public static byte[] encodeBase64Bytes(byte[] data, int offset, int length, boolean wrap)
	{
		return encodeBase64(copyRange(data, offset, length), wrap);
	}

	/** Base64 of the range, in lines of lineLength characters when wrap is set. */
	public static byte[] encodeBase64Lines(byte[] data, int offset, int length, boolean wrap, int lineLength)
	{
		String s = encodeBase64String(copyRange(data, offset, length));
		if (!wrap || lineLength <= 0)
			return toBytes(s);
		StringBuilder sb = new StringBuilder(s.length() + s.length() / lineLength * 2);
		for (int i = 0; i < s.length(); i += lineLength)
		{
			if (i > 0)
				sb.append("\r\n");
			sb.append(s, i, Math.min(i + lineLength, s.length()));
		}
		return toBytes(sb.toString());
	}

	public static String encodeBase64(byte[] data)
	{
		return encodeBase64String(data);
	}

	public static String encodeBase64Url(byte[] data)
	{
		return Base64.getUrlEncoder().encodeToString(data);
	}

	/** Base64 of the text's UTF-8 bytes. */
	public static String encodeBase64UrlString(String value)
	{
		return Base64.getEncoder().encodeToString(encodeString(value));
	}

	public static byte[] decodeBase64(byte[] data)
	{
		return Base64.getMimeDecoder().decode(data);
	}

	public static byte[] base64Decode(byte[] data)
	{
		return decodeBase64(data);
	}

	public static byte[] decodeBase64Bytes(byte[] data)
	{
		return decodeBase64(data);
	}

	public static byte[] decodeBase64(String value)
	{
		return Base64.getMimeDecoder().decode(value);
	}

	public static byte[] decodeBase64Bytes(String value)
	{
		return decodeBase64(value);
	}

	public static byte[] fromBase64(String value)
	{
		return decodeBase64(value);
	}

	public static String decodeBase64String(String value)
	{
		return decodeString(decodeBase64(value));
	}

	/** Encodes by format code (see the class comment). */
	public static byte[] encode(int format, byte[] data)
	{
		switch (format)
		{
			case 0:
				return data.clone();
			case 1:
				return base64Encode(data);
			case 6:
				return digest("MD5", data);
			case 7:
				return digest("SHA-1", data);
			case 8:
				return toBytes(toHex(data));
			case 14:
				return toBytes(Base64.getUrlEncoder().withoutPadding().encodeToString(data));
			case 15:
				return digest("SHA-256", data);
			default:
				throw new IllegalArgumentException("Unsupported encoding format: " + format);
		}
	}

	public static byte[] encodeRange(int format, byte[] data, int offset, int length)
	{
		return encode(format, copyRange(data, offset, length));
	}

	public static byte[] encodeBits(int format, byte[] data)
	{
		return encode(format, data);
	}

	public static byte[] wrapBytes(int format, byte[] data)
	{
		return encode(format, data);
	}

	/** Encodes the text's bytes (one a character) and gives the result as text. */
	public static String convert(int format, String value)
	{
		return bytesToString(encode(format, toBytes(value)));
	}

	public static String encode(int format, String value)
	{
		return convert(format, value);
	}

	public static String encodeBase64(int format, String value)
	{
		return convert(format, value);
	}

	/** Decodes by format code; digests cannot be decoded. */
	public static byte[] decode(int format, byte[] data)
	{
		switch (format)
		{
			case 0:
				return data.clone();
			case 1:
				return decodeBase64(data);
			case 8:
				return fromHex(bytesToString(data).replaceAll("\\s", ""));
			case 14:
				return Base64.getUrlDecoder().decode(bytesToString(data).trim());
			default:
				throw new IllegalArgumentException("Unsupported decoding format: " + format);
		}
	}

	public static byte[] decodeBits(int format, byte[] data)
	{
		return decode(format, data);
	}

	public static byte[] decodeAs(int format, byte[] data)
	{
		return decode(format, data);
	}

	/** Base64 PEM text of the bytes between BEGIN and END lines with the label. */
	public static byte[] encodePem(byte[] der, String label)
	{
		return wrapPem(der, label, 64);
	}

	public static byte[] toPem(byte[] der, String label)
	{
		return encodePem(der, label);
	}

	public static byte[] wrapPem(byte[] der, String label)
	{
		return toPem(der, label);
	}

	public static byte[] wrapPemBytes(byte[] der, String label)
	{
		return toPem(der, label);
	}

	public static byte[] wrapPem(byte[] der, String label, int lineLength)
	{
		return toBytes("-----BEGIN " + label + "-----\r\n" + bytesToString(encodeBase64Lines(der, 0, der.length, true, lineLength))
				+ "\r\n-----END " + label + "-----\r\n");
	}

	public static String pemToString(byte[] pem)
	{
		return bytesToString(pem);
	}

	/**
	 * The certificate text an SSLServerCert-style value gives: the file's text when the value names
	 * a file, else the value itself (an encoded certificate). With fileRequired, a value that names
	 * no file is an error.
	 */
	public static String readPemCertificate(String value, boolean fileRequired) throws CodedException2
	{
		if (!isEmpty(value) && exists(value))
			return readText(value, "ISO-8859-1");
		if (fileRequired)
			throw new FunctionException("file", "The certificate file '" + value + "' does not exist.");
		return value;
	}

	/** The bytes of the first PEM block with the label, or null when there is none. */
	public static byte[] decodePem(byte[] pem, String label)
	{
		String text = bytesToString(pem);
		String begin = "-----BEGIN " + label + "-----", end = "-----END " + label + "-----";
		int b = text.indexOf(begin);
		if (b < 0)
			return null;
		int e = text.indexOf(end, b + begin.length());
		if (e < 0)
			return null;
		return decodeBase64(text.substring(b + begin.length(), e).replaceAll("\\s", ""));
	}

	public static byte[] unwrapPem(byte[] pem, String label)
	{
		return decodePem(pem, label);
	}

	/** The bytes of the first PEM block, whatever its label. */
	public static byte[] readPem(byte[] pem)
	{
		String text = bytesToString(pem);
		Matcher m = Pattern.compile("-----BEGIN ([^-]+)-----").matcher(text);
		if (!m.find())
			return null;
		return decodePem(pem, m.group(1));
	}

	/** Normalizes line ends to CRLF. */
	public static String normalizeLines(String value)
	{
		return value == null ? null : value.replace("\r\n", "\n").replace('\r', '\n').replace("\n", "\r\n");
	}

	public static String formatLines(String value)
	{
		return normalizeLines(value);
	}

	// ---------------------------------------------------------------- digests and random values

	public static byte[] digest(String algorithm, byte[] data)
	{
		try
		{
			return MessageDigest.getInstance(algorithm).digest(data);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalArgumentException("Unsupported digest algorithm: " + algorithm, e);
		}
	}

	public static byte[] digest(String algorithm, InputStream in) throws IOException
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance(algorithm);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				md.update(buffer, 0, n);
			return md.digest();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalArgumentException("Unsupported digest algorithm: " + algorithm, e);
		}
	}

	/** Digest by OpenPGP hash algorithm id (RFC 4880, 9.4). */
	public static byte[] computeDigest(int algorithm, byte[] data)
	{
		switch (algorithm)
		{
			case 1:
				return digest("MD5", data);
			case 2:
				return digest("SHA-1", data);
			case 8:
				return digest("SHA-256", data);
			case 9:
				return digest("SHA-384", data);
			case 10:
				return digest("SHA-512", data);
			case 11:
				return digest("SHA-224", data);
			default:
				throw new IllegalArgumentException("Unsupported hash algorithm: " + algorithm);
		}
	}

	/** As computeDigest; when copy is set the input is hashed from a copy, so it may change meanwhile. */
	public static byte[] computeHash(int algorithm, byte[] data, boolean copy)
	{
		return computeDigest(algorithm, copy ? data.clone() : data);
	}

	/** SHA-256 of the text as hex. */
	public static String hash(String value)
	{
		return toHex(digest("SHA-256", encodeString(value)));
	}

	/** The digest by format code (see the class comment). */
	public static byte[] hashBytes(int format, byte[] data)
	{
		return encode(format, data);
	}

	/** A 64-bit FNV-1a hash of the range. */
	public static long hashToLong(byte[] data, int offset, int length)
	{
		long h = 0xcbf29ce484222325L;
		for (int i = offset; i < offset + length; i++)
		{
			h ^= data[i] & 0xff;
			h *= 0x100000001b3L;
		}
		return h;
	}

	public static String newGuid()
	{
		return UUID.randomUUID().toString();
	}

	public static String randomUuid()
	{
		return newGuid();
	}

	/** A random id of 32 hex digits. */
	public static String newId()
	{
		return newGuid().replace("-", "");
	}

	public static String createRandomId()
	{
		return newId();
	}

	public static int nextRandomInt(int bound)
	{
		return bound <= 0 ? 0 : RANDOM.nextInt(bound);
	}

	/** A 16-byte GUID as 8-4-4-4-12 hex digits; the first three groups are stored little-endian. */
	public static String formatGuid(byte[] b)
	{
		if (b == null || b.length != 16)
			return toHex(b);
		return toHex(new byte[] { b[3], b[2], b[1], b[0] }) + "-" + toHex(new byte[] { b[5], b[4] }) + "-"
				+ toHex(new byte[] { b[7], b[6] }) + "-" + toHex(b, 8, 2) + "-" + toHex(b, 10, 6);
	}

	// ---------------------------------------------------------------- escaping

	public static String escapeXml(String value)
	{
		return escapeXml(value, true);
	}

	/** Escapes markup characters; quotes also escapes both quote characters. */
	public static String escapeXml(String value, boolean quotes)
	{
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append(quotes ? "&quot;" : "\"");
					break;
				case '\'':
					sb.append(quotes ? "&apos;" : "'");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String escapeHtml(String value)
	{
		return escapeHtml(value, true);
	}

	/** As escapeXml, with &#39; for the single quote, which HTML 4 lacks a name for. */
	public static String escapeHtml(String value, boolean quotes)
	{
		String s = escapeXml(value, quotes);
		return s == null ? null : s.replace("&apos;", "&#39;");
	}

	public static String unescapeXml(String value)
	{
		if (value == null || value.indexOf('&') < 0)
			return value;
		StringBuilder sb = new StringBuilder(value.length());
		int i = 0;
		while (i < value.length())
		{
			char c = value.charAt(i);
			int semi;
			if (c == '&' && (semi = value.indexOf(';', i)) > i)
			{
				String entity = value.substring(i + 1, semi);
				String text = null;
				if (entity.equals("amp"))
					text = "&";
				else if (entity.equals("lt"))
					text = "<";
				else if (entity.equals("gt"))
					text = ">";
				else if (entity.equals("quot"))
					text = "\"";
				else if (entity.equals("apos"))
					text = "'";
				else if (entity.startsWith("#x") || entity.startsWith("#X"))
					text = codePoint(entity.substring(2), 16);
				else if (entity.startsWith("#"))
					text = codePoint(entity.substring(1), 10);
				if (text != null)
				{
					sb.append(text);
					i = semi + 1;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	private static String codePoint(String digits, int radix)
	{
		try
		{
			return new String(Character.toChars(Integer.parseInt(digits, radix)));
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	/** True when the name holds a character that may not stand in an XML name. */
	public static boolean hasInvalidChars(String name)
	{
		if (isEmpty(name))
			return true;
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == ':' || c == '#'))
				return true;
		}
		return false;
	}

	public static String toJsonString(String value)
	{
		return toJsonString(value, true);
	}

	/** JSON string text of the value; quote adds the surrounding quotes. */
	public static String toJsonString(String value, boolean quote)
	{
		StringBuilder sb = new StringBuilder();
		appendJsonString(value, quote, sb);
		return sb.toString();
	}

	public static void appendJsonString(String value, boolean quote, StringBuilder sb)
	{
		if (value == null)
		{
			sb.append("null");
			return;
		}
		if (quote)
			sb.append('"');
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '"':
					sb.append("\\\"");
					break;
				case '\\':
					sb.append("\\\\");
					break;
				case '\b':
					sb.append("\\b");
					break;
				case '\f':
					sb.append("\\f");
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '\t':
					sb.append("\\t");
					break;
				default:
					if (c < 0x20)
						sb.append("\\u").append(toHex((long) c, 2, false));
					else
						sb.append(c);
			}
		}
		if (quote)
			sb.append('"');
	}

	public static String fromJsonString(String value)
	{
		return fromJsonString(value, false);
	}

	/** Undoes JSON string escapes; unquote first removes surrounding double quotes. */
	public static String fromJsonString(String value, boolean unquote)
	{
		if (value == null)
			return null;
		if (unquote && value.length() >= 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"')
			value = value.substring(1, value.length() - 1);
		if (value.indexOf('\\') < 0)
			return value;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c != '\\' || i + 1 >= value.length())
			{
				sb.append(c);
				continue;
			}
			char e = value.charAt(++i);
			switch (e)
			{
				case 'b':
					sb.append('\b');
					break;
				case 'f':
					sb.append('\f');
					break;
				case 'n':
					sb.append('\n');
					break;
				case 'r':
					sb.append('\r');
					break;
				case 't':
					sb.append('\t');
					break;
				case 'u':
					if (i + 4 < value.length())
					{
						sb.append((char) Integer.parseInt(value.substring(i + 1, i + 5), 16));
						i += 4;
					}
					break;
				default:
					sb.append(e);
			}
		}
		return sb.toString();
	}

	/** A CSV field: quoted when it holds a comma, quote or line break, with quotes doubled. */
	public static String quoteCsv(String value)
	{
		if (value == null)
			return "";
		if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0)
			return value;
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Rows of fields as delimited text, one CRLF-ended line a row; a field holding the delimiter,
	 * a quote or a line break is quoted, and quoteAll quotes every field.
	 */
	public static String toCsv(List<? extends List<?>> rows, String delimiter, boolean quoteAll)
	{
		StringBuilder sb = new StringBuilder();
		for (List<?> row : rows)
		{
			for (int i = 0; i < row.size(); i++)
			{
				if (i > 0)
					sb.append(delimiter);
				Object v = row.get(i);
				String text = v == null ? "" : v.toString();
				if (quoteAll || text.contains(delimiter) || text.indexOf('"') >= 0 || text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0)
					text = "\"" + text.replace("\"", "\"\"") + "\"";
				sb.append(text);
			}
			sb.append("\r\n");
		}
		return sb.toString();
	}

	/** A tab-separated field: tab, CR, LF and backslash escaped with a backslash. */
	public static String quoteTab(String value)
	{
		if (value == null)
			return "";
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '\t':
					sb.append("\\t");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\\':
					sb.append("\\\\");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}

	/** A pipe-separated field: quoted when it holds a pipe, quote or line break, with quotes doubled. */
	public static String escapeDelimited(String value)
	{
		if (value == null)
			return "";
		if (value.indexOf('|') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0)
			return value;
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}

	public static String urlEncode(String value)
	{
		return value == null ? null : URLEncoder.encode(value, UTF8).replace("+", "%20");
	}

	public static String urlDecode(String value) throws CodedException2
	{
		try
		{
			return value == null ? null : URLDecoder.decode(value, UTF8);
		}
		catch (IllegalArgumentException e)
		{
			throw new CodedException2("urldecode", "Invalid URL-encoded text: " + getMessage(e));
		}
	}

	public static boolean isIdentifierChar(char c)
	{
		return Character.isLetterOrDigit(c) || c == '_';
	}

	/** A name made of letters, digits and underscores, every other character becoming '_'. */
	public static String toSafeName(String value)
	{
		return toSafeName(value, false);
	}

	public static String toSafeName(String value, boolean lowerCase)
	{
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			sb.append(isIdentifierChar(c) ? c : '_');
		}
		return lowerCase ? sb.toString().toLowerCase(Locale.ROOT) : sb.toString();
	}

	/** The character written as _xHHHH_, the escape for characters not allowed in a name. */
	public static String encodeChar(int c)
	{
		return "_x" + toHex((long) c, 2, true) + "_";
	}

	/** Names without separators: spaces, dashes and underscores removed. */
	public static String normalizeName(String value)
	{
		return value == null ? null : value.replace(" ", "").replace("-", "").replace("_", "");
	}

	/** Text with line breaks removed. */
	public static String normalizeText(String value)
	{
		return value == null ? null : value.replace("\r", "").replace("\n", "");
	}

	/** Header text with folded lines unfolded and line ends made CRLF. */
	public static String normalizeHeaders(String value)
	{
		if (value == null)
			return "";
		return normalizeLines(value.replaceAll("\r?\n[ \t]+", " ")).trim();
	}

	/** A line end named CRLF, LF or CR, or written with \r and \n escapes, as characters. */
	public static String normalizeLineEnding(String value)
	{
		if (value == null)
			return "\r\n";
		if (value.equalsIgnoreCase("CRLF"))
			return "\r\n";
		if (value.equalsIgnoreCase("LF"))
			return "\n";
		if (value.equalsIgnoreCase("CR"))
			return "\r";
		return value.replace("\\r", "\r").replace("\\n", "\n");
	}

	// ---------------------------------------------------------------- connection strings

	/** Each Name=Value whose name is one of the sensitive keys gets its value masked. */
	public static String maskConnectionString(String connectionString, String[] sensitiveKeys)
	{
		if (connectionString == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (String part : split(connectionString, false, new char[] { ';' }, true, true, false))
		{
			if (sb.length() > 0)
				sb.append(';');
			int eq = part.indexOf('=');
			String name = eq < 0 ? part : part.substring(0, eq).trim();
			if (eq >= 0 && (sensitiveKeys == null ? isSensitiveName(name) : indexOfIgnoreCase(sensitiveKeys, name) >= 0))
				sb.append(part, 0, eq + 1).append("*****");
			else
				sb.append(part);
		}
		return sb.toString();
	}

	public static String maskConnectionString(String connectionString)
	{
		return maskConnectionString(connectionString, null);
	}

	private static boolean isSensitiveName(String name)
	{
		String n = name.toLowerCase(Locale.ROOT).replace(" ", "");
		return n.contains("password") || n.contains("secret") || n.contains("token") || n.equals("pwd") || n.contains("key");
	}

	/** The value masked when the name is one of the sensitive keys. */
	public static String maskValue(String name, String value, String[] sensitiveKeys)
	{
		return indexOfIgnoreCase(sensitiveKeys, name) >= 0 && !isEmpty(value) ? "*****" : value;
	}

	/**
	 * Reads positional URL text such as "host:3306/db" against a template such as
	 * "${Server}:${Port}/${Database}" and gives it as "Server=host;Port=3306;Database=db".
	 */
	public static String parseUrlParts(String text, String template)
	{
		if (text == null)
			return null;
		// Text that starts with Name=Value pairs has no positional part.
		int firstStop = firstIndexOf(text, 0, ';', '?');
		if (text.substring(0, firstStop < 0 ? text.length() : firstStop).indexOf('=') >= 0)
			return text;
		Matcher names = Pattern.compile("\\$\\{([^}]+)\\}").matcher(template);
		List<String> keys = new ArrayList<String>();
		List<String> separators = new ArrayList<String>();
		int last = 0;
		while (names.find())
		{
			separators.add(template.substring(last, names.start()));
			keys.add(names.group(1));
			last = names.end();
		}
		StringBuilder out = new StringBuilder();
		int pos = 0;
		if (!separators.isEmpty() && text.startsWith(separators.get(0)))
			pos = separators.get(0).length();
		for (int i = 0; i < keys.size() && pos <= text.length(); i++)
		{
			String next = i + 1 < separators.size() ? separators.get(i + 1) : "";
			int end = next.length() == 0 ? -1 : text.indexOf(next, pos);
			// Parameters after a ';' or '?' are not positional.
			int stop = firstIndexOf(text, pos, ';', '?');
			if (end < 0 || (stop >= 0 && end > stop))
				end = stop >= 0 ? stop : text.length();
			String value = text.substring(pos, end);
			if (value.length() > 0)
			{
				if (out.length() > 0)
					out.append(';');
				out.append(keys.get(i)).append('=').append(value);
			}
			pos = end + next.length();
			if (end == stop || end == text.length())
			{
				pos = end;
				break;
			}
		}
		if (pos < text.length())
		{
			String rest = text.substring(pos);
			if (rest.startsWith(";") || rest.startsWith("?"))
				rest = rest.substring(1);
			if (rest.length() > 0)
				out.append(out.length() > 0 ? ";" : "").append(rest.replace('&', ';'));
		}
		return out.toString();
	}

	private static int firstIndexOf(String text, int from, char a, char b)
	{
		for (int i = from; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == a || c == b)
				return i;
		}
		return -1;
	}

	/** The values as keys of a map that ignores case, each mapped to itself; null for null. */
	public static Map<String, String> toCaseInsensitiveMap(String[] values)
	{
		if (values == null)
			return null;
		TreeMap<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (String value : values)
		{
			if (value != null)
				map.put(value, value);
		}
		return map;
	}

	/** Replaces ${name} and @name with the values of the map, matched without case. */
	public static String replaceVariables(String text, Map<String, Object> values)
	{
		if (text == null || values == null)
			return text;
		TreeMap<String, Object> map = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		map.putAll(values);
		Matcher m = Pattern.compile("\\$\\{([^}]+)\\}").matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			Object v = map.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? m.group() : v.toString()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	// ---------------------------------------------------------------- system

	public static String getSystemProperty(String name, String def)
	{
		try
		{
			String v = System.getProperty(name);
			return v == null ? def : v;
		}
		catch (SecurityException e)
		{
			return def;
		}
	}

	/** The platform family: "Windows", "Mac" or "Unix". */
	public static String getRuntimeInfo()
	{
		String os = getSystemProperty("os.name", "").toLowerCase(Locale.ROOT);
		if (os.startsWith("windows"))
			return "Windows";
		if (os.startsWith("mac") || os.startsWith("darwin"))
			return "Mac";
		return "Unix";
	}

	/** Lines that describe the JVM and the OS; detail 3 and up adds memory figures. */
	public static String[] getJvmInfo(int detail)
	{
		List<String> lines = new ArrayList<String>();
		lines.add("Java Version: " + getSystemProperty("java.version", "") + " (" + getSystemProperty("java.vendor", "") + ")");
		lines.add("Java VM: " + getSystemProperty("java.vm.name", "") + " " + getSystemProperty("java.vm.version", ""));
		lines.add("OS: " + getSystemProperty("os.name", "") + " " + getSystemProperty("os.version", "") + " (" + getSystemProperty("os.arch", "") + ")");
		if (detail >= 3)
		{
			Runtime rt = Runtime.getRuntime();
			lines.add("Processors: " + rt.availableProcessors());
			lines.add("Memory: max " + rt.maxMemory() / 1048576 + " MB, total " + rt.totalMemory() / 1048576 + " MB, free " + rt.freeMemory() / 1048576 + " MB");
		}
		if (detail >= 5)
		{
			lines.add("Default Charset: " + Charset.defaultCharset().name());
			lines.add("Default Locale: " + Locale.getDefault());
		}
		return lines.toArray(new String[0]);
	}

	/** True unless the Android release given is set, as features that need a desktop JVM check. */
	public static boolean isPlatformAvailable(String androidRelease)
	{
		return isEmpty(androidRelease);
	}

	public static boolean isAvailable(String androidRelease)
	{
		return isPlatformAvailable(androidRelease);
	}

	public static String hostNameOf(java.net.Socket socket)
	{
		return socket.getInetAddress().getHostName();
	}

	public static String addressOf(java.net.Socket socket)
	{
		return socket.getInetAddress().getHostAddress();
	}

	public static long currentThreadId()
	{
		return Thread.currentThread().getId();
	}

	public static long currentTimeSeconds()
	{
		return System.currentTimeMillis() / 1000;
	}

	public static long nowSeconds()
	{
		return currentTimeSeconds();
	}

	/** Waits on the lock for at most millis milliseconds; an interrupt ends the wait, keeping the flag set. */
	public static void waitFor(Object lock, int millis)
	{
		waitFor(lock, millis, true);
	}

	/** As waitFor; keepInterrupt false clears the interrupt flag when an interrupt ends the wait. */
	public static void waitFor(Object lock, int millis, boolean keepInterrupt)
	{
		synchronized (lock)
		{
			try
			{
				lock.wait(millis);
			}
			catch (InterruptedException e)
			{
				if (keepInterrupt)
					Thread.currentThread().interrupt();
			}
		}
	}

	public static void notifyAll(Object lock)
	{
		synchronized (lock)
		{
			lock.notifyAll();
		}
	}

	public static Object newInstance(Class type) throws ReflectiveOperationException
	{
		return type.getDeclaredConstructor().newInstance();
	}

	// ---------------------------------------------------------------- paths and files

	public static boolean fileExists(File file)
	{
		return file != null && file.exists();
	}

	public static boolean fileExists(String path)
	{
		return !isEmpty(path) && new File(path).exists();
	}

	public static boolean exists(String path)
	{
		return fileExists(path);
	}

	public static boolean isValidFile(File file)
	{
		return file != null && file.exists();
	}

	public static boolean isDirectory(String path)
	{
		return !isEmpty(path) && new File(path).isDirectory();
	}

	public static boolean directoryExists(String path)
	{
		return isDirectory(path);
	}

	public static void createDirectory(String path)
	{
		new File(path).mkdirs();
	}

	public static boolean deleteFile(String path)
	{
		return !isEmpty(path) && new File(path).delete();
	}

	public static boolean isAbsolutePath(String path)
	{
		if (isEmpty(path))
			return false;
		// A drive letter or a UNC name counts on every platform, as paths come from configuration.
		return new File(path).isAbsolute() || path.startsWith("/") || path.startsWith("\\\\")
				|| (path.length() > 2 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':' && (path.charAt(2) == '\\' || path.charAt(2) == '/'));
	}

	public static String normalizeSeparators(String path)
	{
		if (path == null)
			return null;
		return File.separatorChar == '/' ? path.replace('\\', '/') : path.replace('/', '\\');
	}

	/** The second path under the first, unless the second is absolute. */
	public static String resolvePath(String base, String path)
	{
		if (isEmpty(base) || isAbsolutePath(path))
			return path;
		if (isEmpty(path))
			return base;
		return combinePath(base, path);
	}

	/** The path made absolute against the working directory. */
	public static String resolvePath(String path)
	{
		return isEmpty(path) ? path : new File(expandPath(path)).getAbsolutePath();
	}

	public static String combinePath(String dir, String name)
	{
		if (isEmpty(dir))
			return name;
		if (isEmpty(name))
			return dir;
		boolean dirEnds = dir.endsWith("/") || dir.endsWith("\\");
		boolean nameStarts = name.startsWith("/") || name.startsWith("\\");
		if (dirEnds && nameStarts)
			return dir + name.substring(1);
		if (dirEnds || nameStarts)
			return dir + name;
		return dir + File.separator + name;
	}

	/** As combinePath; normalize also makes the separators those of the platform. */
	public static String combinePath(String dir, String name, boolean normalize)
	{
		String path = combinePath(dir, name);
		return normalize ? normalizeSeparators(path) : path;
	}

	public static String joinPath(String dir, String name)
	{
		return combinePath(dir, name);
	}

	/** Expands a leading ~ and %NAME% or ${NAME} environment references. */
	public static String expandPath(String path)
	{
		if (isEmpty(path))
			return path;
		if (path.equals("~") || path.startsWith("~/") || path.startsWith("~\\"))
			path = getSystemProperty("user.home", "") + path.substring(1);
		Matcher m = Pattern.compile("%([A-Za-z0-9_()]+)%|\\$\\{([A-Za-z0-9_.]+)\\}").matcher(path);
		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			String name = m.group(1) != null ? m.group(1) : m.group(2);
			String value = System.getenv(name);
			if (value == null)
				value = System.getProperty(name);
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
		}
		m.appendTail(sb);
		return AppDataPaths.resolvePath(sb.toString());
	}

	public static String toAbsolutePath(String path)
	{
		return resolvePath(path);
	}

	public static String toCanonicalPath(String path)
	{
		try
		{
			return new File(expandPath(path)).getCanonicalPath();
		}
		catch (IOException e)
		{
			return new File(path).getAbsolutePath();
		}
	}

	/** The expanded path, made absolute when absolute is set. */
	public static String resolveLocalPath(String path, boolean absolute)
	{
		String p = expandPath(path);
		return absolute && !isEmpty(p) ? new File(p).getAbsolutePath() : p;
	}

	/** The file path for name under dir, creating dir when it is missing. */
	public static String prepareFilePath(String dir, String name)
	{
		String d = expandPath(dir);
		if (!isEmpty(d))
			new File(d).mkdirs();
		return combinePath(d, name);
	}

	/** The directory path made of the parts under dir, created when it is missing. */
	public static String prepareFilePath(String dir, String[] parts)
	{
		String path = expandPath(dir);
		for (String p : parts)
			path = combinePath(path, p);
		new File(path).mkdirs();
		return path;
	}

	public static String getParentDirectory(String path)
	{
		if (isEmpty(path))
			return path;
		int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return i < 0 ? "" : path.substring(0, i);
	}

	public static String getParentPath(String path)
	{
		return getParentDirectory(path);
	}

	/**
	 * Renames an existing file aside to "name_yyyyMMdd_HHmmss[_n].ext" in its folder, so a new file
	 * can be started under the original name.
	 */
	public static void renameToUnique(String path) throws java.io.IOException
	{
		java.io.File file = new java.io.File(path);
		if (!file.exists())
			return;
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String base = dot < 0 ? name : name.substring(0, dot);
		String ext = dot < 0 ? "" : name.substring(dot);
		String stamp = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date());
		java.io.File target = new java.io.File(file.getParentFile(), base + "_" + stamp + ext);
		for (int n = 1; target.exists(); n++)
			target = new java.io.File(file.getParentFile(), base + "_" + stamp + "_" + n + ext);
		if (!file.renameTo(target))
			throw new java.io.IOException("Cannot rename " + path + " to " + target.getPath());
	}

	/** The name without a trailing ".rsb" script extension. */
	public static String stripRsbSuffix(String name)
	{
		return name != null && name.toLowerCase(Locale.ROOT).endsWith(".rsb") ? name.substring(0, name.length() - 4) : name;
	}

	public static String getFileName(String path)
	{
		if (path == null)
			return null;
		int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return path.substring(i + 1);
	}

	/** The file name without its extension. */
	public static String getBaseName(String path)
	{
		String name = getFileName(path);
		if (name == null)
			return null;
		int dot = name.lastIndexOf('.');
		return dot <= 0 ? name : name.substring(0, dot);
	}

	/** The extension with its dot, or "" when there is none. */
	public static String getFileExtension(String path)
	{
		String name = getFileName(path);
		if (name == null)
			return "";
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot);
	}

	/** The root of a path: the drive, the UNC share, "/" or "" for a relative path. */
	public static String getRootPath(String path)
	{
		if (isEmpty(path))
			return "";
		if (path.length() >= 2 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':')
			return path.length() > 2 && (path.charAt(2) == '\\' || path.charAt(2) == '/') ? path.substring(0, 3) : path.substring(0, 2);
		if (path.startsWith("\\\\") || path.startsWith("//"))
		{
			int server = firstIndexOf(path, 2, '\\', '/');
			if (server < 0)
				return path;
			int share = firstIndexOf(path, server + 1, '\\', '/');
			return share < 0 ? path : path.substring(0, share + 1);
		}
		if (path.startsWith("/") || path.startsWith("\\"))
			return path.substring(0, 1);
		return "";
	}

	/** The path relative to base, or the path itself when it is not under base. */
	public static String relativePath(String path, String base)
	{
		try
		{
			java.nio.file.Path p = new File(path).getAbsoluteFile().toPath().normalize();
			java.nio.file.Path b = new File(base).getAbsoluteFile().toPath().normalize();
			return b.relativize(p).toString();
		}
		catch (IllegalArgumentException e)
		{
			return path;
		}
	}

	public static String getUriScheme(String location)
	{
		if (location == null)
			return null;
		int i = location.indexOf("://");
		return i <= 0 ? "" : location.substring(0, i);
	}

	public static boolean isJarUrl(String path)
	{
		return path != null && (path.startsWith("jar:") || path.indexOf(".jar!") >= 0);
	}

	public static boolean isJarPath(String path)
	{
		return isJarUrl(path);
	}

	/** The entry part of "jar:file:/x.jar!/dir/name", without its leading slash. */
	public static String getJarEntryName(String path)
	{
		int i = path.indexOf('!');
		String entry = i < 0 ? path : path.substring(i + 1);
		return entry.startsWith("/") ? entry.substring(1) : entry;
	}

	private static String jarFilePath(String path)
	{
		String p = path.startsWith("jar:") ? path.substring(4) : path;
		int i = p.indexOf('!');
		if (i >= 0)
			p = p.substring(0, i);
		if (p.startsWith("file:"))
			p = java.net.URI.create(p).getPath();
		return p;
	}

	/** The jar URLs of the files directly under the jar directory the path names. */
	public static String[] listJarEntries(String path) throws IOException
	{
		String prefix = getJarEntryName(path);
		if (prefix.length() > 0 && !prefix.endsWith("/"))
			prefix += "/";
		String base = path.substring(0, path.indexOf('!') < 0 ? path.length() : path.indexOf('!'));
		List<String> entries = new ArrayList<String>();
		try (java.util.jar.JarFile jar = new java.util.jar.JarFile(jarFilePath(path)))
		{
			Enumeration<java.util.jar.JarEntry> e = jar.entries();
			while (e.hasMoreElements())
			{
				String name = e.nextElement().getName();
				if (name.startsWith(prefix) && name.length() > prefix.length() && name.indexOf('/', prefix.length()) < 0)
					entries.add(base + "!/" + name);
			}
		}
		return entries.toArray(new String[0]);
	}

	/** The files in dir whose names match the wildcard, as full paths. */
	public static String[] listFiles(String dir, String wildcard)
	{
		File[] files = new File(dir).listFiles();
		List<String> out = new ArrayList<String>();
		if (files != null)
		{
			for (File f : files)
			{
				if (f.isFile() && matches(f.getName(), wildcard))
					out.add(f.getPath());
			}
		}
		Collections.sort(out);
		return out.toArray(new String[0]);
	}

	public static File[] listFileObjects(String dir, String wildcard)
	{
		String[] paths = listFiles(dir, wildcard);
		File[] files = new File[paths.length];
		for (int i = 0; i < paths.length; i++)
			files[i] = new File(paths[i]);
		return files;
	}

	public static String[] listFilePaths(String dir, String wildcard)
	{
		return listFiles(dir, wildcard);
	}

	public static byte[] readFully(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** The text of a file; read errors come as a FunctionException. */
	public static String readText(String path, String charset) throws CodedException2
	{
		try (InputStream in = new FileInputStream(path))
		{
			return decode(readFully(in), charset);
		}
		catch (IOException e)
		{
			throw new FunctionException("file", "Unable to read the file '" + path + "': " + getMessage(e), e);
		}
	}

	public static String readFileText(String path) throws CodedException2
	{
		return readText(path, "UTF-8");
	}

	/** Writes the text, appending when append is set; write errors come as a FunctionException. */
	public static void writeText(String text, String path, boolean append) throws CodedException2
	{
		writeText(text, path, append, "UTF-8");
	}

	public static void writeText(String text, String path, boolean append, String charset) throws CodedException2
	{
		try (Writer w = new OutputStreamWriter(new FileOutputStream(path, append), charsetOf(charset)))
		{
			w.write(text);
		}
		catch (IOException e)
		{
			throw new FunctionException("file", "Unable to write the file '" + path + "': " + getMessage(e), e);
		}
	}

	public static void appendText(String text, String path) throws CodedException2
	{
		writeText(text, path, true);
	}

	/** Opens the file name, under dir when it is relative. */
	public static InputStream openStream(String dir, String name) throws FileNotFoundException
	{
		return new FileInputStream(resolvePath(dir, name));
	}

	public static InputStream openStream(File dir, String name) throws FileNotFoundException
	{
		return new FileInputStream(new File(dir, name));
	}

	/** A resource of the class path as text; null when there is none. */
	public static String readJarResourceText(String name, String charset) throws IOException
	{
		InputStream in = StringUtil.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
		if (in == null)
			return null;
		try
		{
			return decode(readFully(in), charset);
		}
		finally
		{
			in.close();
		}
	}

	/** The bytes of a class path resource, for an image; null when there is none. */
	public static byte[] readJarImage(String name) throws IOException
	{
		InputStream in = StringUtil.class.getResourceAsStream(name);
		if (in == null)
			return null;
		try
		{
			return readFully(in);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * The folder of the jar a class location names ("jar:file:/dir/driver.jar!/pkg/Name.class" or
	 * "file:/dir/driver.jar!/pkg/Name.class" gives "/dir"), or the folder of a class file that is
	 * not in a jar.
	 */
	public static String stripJarPrefix(String path)
	{
		String p = path.startsWith("jar:") ? path.substring(4) : path;
		int i = p.indexOf('!');
		if (i >= 0)
			p = p.substring(0, i);
		if (p.startsWith("file:"))
		{
			try
			{
				p = new java.net.URI(p).getPath();
			}
			catch (java.net.URISyntaxException e)
			{
				p = p.substring(5);
			}
		}
		File parent = new File(p).getParentFile();
		return parent == null ? "" : parent.getPath();
	}

	/** Copies the file; an existing target is replaced only when overwrite is set. */
	public static void copyFile(String from, String to, boolean overwrite) throws IOException
	{
		if (overwrite)
			java.nio.file.Files.copy(new File(from).toPath(), new File(to).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		else
			java.nio.file.Files.copy(new File(from).toPath(), new File(to).toPath());
	}

	/** The text of a path given as bytes, without a leading "jar:" (and then "file:") prefix, as class locations carry. */
	public static String stripJarPrefix(byte[] path)
	{
		String text = new String(path, java.nio.charset.StandardCharsets.ISO_8859_1);
		if (text.startsWith("jar:"))
			text = text.substring(4);
		if (text.startsWith("file:"))
			text = text.substring(5);
		return text;
	}
}
