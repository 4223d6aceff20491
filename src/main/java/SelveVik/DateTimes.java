package SelveVik;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;

/**
 * Utility methods for parsing and formatting LocalDateTime text values.
 */
public class DateTimes
{
	/**
	 * Caches are per thread, so the unsynchronized HashMaps are never shared across threads.
	 */
	private static ThreadLocal<HashMap> parserCache =
		new ThreadLocal<HashMap>();

	private static ThreadLocal<HashMap> formatterCache =
		new ThreadLocal<HashMap>();

	protected static final String[] DEFAULT_PATTERNS =
	{
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyyMMdd'T'HHmmss",
		"yyyy-MM-dd'T'HH:mm:ss.SSS",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd'T'HHmmss.SSS",
		"yyyy-MM-dd'T'HH:mm",
		"yyyy-MM-dd hh:mm:ss.SSS a",
		"yyyy-MM-dd hh:mm:ss a",
		"MM/dd/yy hh:mm:ss.SSS a",
		"MM/dd/yy HH:mm:ss.SSS a",
		"MM/dd/yy HH:mm:ss a",
		"MM/dd/yy hh:mm:ss a",
		"MM/dd/yy HH:mm:ss.SSS",
		"MM/dd/yy HH:mm:ss",
		"MM/dd/yy HH:mm",
		"MM/dd/yy",
		"MM/dd/yyyy hh:mm:ss.SSS a",
		"MM/dd/yyyy hh:mm:ss a",
		"MM/dd/yyyy HH:mm:ss.SSS a",
		"MM/dd/yyyy HH:mm:ss a",
		"MM/dd/yyyy HH:mm:ss.SSS",
		"MM/dd/yyyy HH:mm:ss",
		"MM/dd/yyyy HH:mm",
		"MM/dd/yyyy",
		"MMM dd, yyyy",
		"MMM dd yyyy",
		"MMM dd yyyy hh:mma",
		"MMM dd yyyy hh:mm a",
		"MMM dd HH:mm",
		"yyyy-MM-dd HH:mm:ss.SSS",
		"yyyy-MM-dd HH:mm:ss",
		"yyyy-MM-dd HHmmss.SSS",
		"yyyy-MM-dd HH:mm",
		"yyyy-MM-dd",
		"yyyy/MM/dd HH:mm:ss",
		"yyyy/MM/dd'T'HH:mm:ss",
		"yyyy/MM/dd",
		"MM-dd-yy HH:mm:ss a",
		"MM-dd-yy HH:mm:ss",
		"MM-dd-yy HH:mm",
		"MM-dd-yy",
		"MM-dd-yyyy hh:mm:ss a",
		"MM-dd-yyyy HH:mm:ss a",
		"MM-dd-yyyy HH:mm:ss",
		"MM-dd-yyyy HH:mm",
		"MM-dd-yyyy",
		"d-MMM-yy",
		"HH:mm:ss",
		"EEE dd MMM yyyy HH:mm:ss",
		"EEE, dd MMM yy HH:mm:ss",
		"EEE, MMM dd yy HH:mm:ss",
		"dd.MM.yyyy"
	};

	/**
	 * Parses a local date-time value.
	 * @param value the value to parse.
	 * @param formats the formats to try.
	 * @param locale the locale.
	 * @return the parsed value.
	 */
	public static LocalDateTime parse(String value,
		String[] formats, Locale locale)
		throws Exception
	{
		if (StringUtil.isEmpty(value))
		{
			throw new ClientException(
				"The date value is null or empty");
		}

		int length = value.length();

		HashMap cache = getParserCache();

		LocalDateTime typedValue = null;
		DateTimeFormatter formatter = null;

		// The parser cache is keyed by input length: the formatter that last parsed a value of
		// this length is tried first, before any pattern list.
		formatter = (DateTimeFormatter)cache.get(length);

		if (formatter != null)
		{
			// A cached formatter is rebound and stored again when the locale differs, so the last
			// locale used wins.
			if (!StringUtil.equalsIgnoreCase(
				formatter.getLocale().toString(),
				locale.toString()))
			{
				formatter = formatter.withLocale(locale);
				cache.put(length, formatter);
			}

			try
			{
				typedValue = LocalDateTime.parse(value, formatter);
			}
			catch (Exception ex)
			{
			}

			if (typedValue != null)
			{
				return typedValue;
			}
		}

		if (formats != null && formats.length > 0)
		{
			for (int i = 0; i < formats.length; i++)
			{
				String format = formats[i];

				// These names are not date patterns and are skipped here; they are never parsed by
				// this method.
				if (format.equals("UNIX") ||
					format.equals("UNIXMILIS") ||
					format.equals("UNIX_17") ||
					format.equals("TICKS") ||
					format.equals("FILETICKS"))
				{
					continue;
				}

				try
				{
					// typedValue is still null on each attempt, since any earlier success has
					// already returned.
					formatter = DateTimeFormatter.ofPattern(
						format, locale);
					typedValue = LocalDateTime.parse(value, formatter);
				}
				catch (Exception ex)
				{
					try
					{
						typedValue = LocalDate.parse(value, formatter).atStartOfDay();
					}
					catch (Exception ex2)
					{
					}
				}

				if (typedValue != null)
				{
					if (formatter != null)
					{
						// Remembers the formatter that worked so later values of the same length
						// try it first.
						cache.put(length, formatter);
					}

					return typedValue;
				}
			}
		}

		// Defaults are tried in array order after the caller's formats, so earlier patterns take
		// precedence on ambiguous input.
		for (int i = 0; i < DateTimes.DEFAULT_PATTERNS.length; i++)
		{
			try
			{
				formatter = DateTimeFormatter.ofPattern(
					DEFAULT_PATTERNS[i], locale);

				typedValue = LocalDateTime.parse(value, formatter);
			}
			catch (Exception ex)
			{
				try
				{
					typedValue = LocalDate.parse(value, formatter).atStartOfDay();
				}
				catch (Exception ex2)
				{
				}
			}

			if (typedValue != null)
			{
				if (formatter != null)
				{
					cache.put(length, formatter);
				}

				return typedValue;
			}
		}

		// Reached only when every cached, supplied and default pattern fails.
		throw new ClientException(
			StringUtil.formatMessage(
				"Error parsing LocalDateTime value [{0}].",
				value));
	}

	/**
	 * Formats value as localDateTime.
	 * @param value the value to format.
	 * @param format the format string.
	 * @return the formatted value.
	 */
	public static String format(LocalDateTime value, String format)
	{
		return format(value, format, Locale.US);
	}

	/**
	 * Formats value as LocalDateTime.
	 * @param value the value to format.
	 * @param format the format string.
	 * @param locale locale.
	 * @return the formatted value.
	 */
	public static String format(LocalDateTime value, String format,
		Locale locale)
	{
		DateTimeFormatter formatter = null;
		HashMap cache = getFormatterCache();

		// Formatters are cached per pattern string and rebound when the locale changes.
		if (cache.containsKey(format))
		{
			formatter = (DateTimeFormatter)cache.get(format);

			if (!StringUtil.equalsIgnoreCase(
				formatter.getLocale().toString(),
				locale.toString()))
			{
				formatter = formatter.withLocale(locale);
				cache.put(format, formatter);
			}
		}
		else
		{
			formatter = DateTimeFormatter.ofPattern(format, locale);
			cache.put(format, formatter);
		}

		return value.format(formatter);
	}

	/**
	 * Returns the parser cache of the current thread.
	 */
	private static HashMap getParserCache()
	{
		if (DateTimes.parserCache.get() == null)
		{
			DateTimes.parserCache.set(new HashMap());
		}

		return DateTimes.parserCache.get();
	}

	/**
	 * Returns the formatter cache of the current thread.
	 */
	private static HashMap getFormatterCache()
	{
		if (DateTimes.formatterCache.get() == null)
		{
			DateTimes.formatterCache.set(new HashMap());
		}

		return DateTimes.formatterCache.get();
	}

	/**
	 * Parses date text with the pattern, or with none when it is empty; blank text gives the
	 * default.
	 */
	public static DateTime parseOrDefault(String value, DateTime def, String pattern)
		throws CodedException2
	{
		if (value == null || value.trim().length() == 0)
		{
			return def;
		}

		return DateTime.parse(value, pattern);
	}

	/**
	 * Parses date text in the locale named by a language tag (US when none); blank text gives
	 * the default.
	 */
	public static DateTime parseInLocale(String value, DateTime def, String locale)
		throws CodedException2
	{
		if (value == null || value.trim().length() == 0)
		{
			return def;
		}

		Locale loc = locale == null || locale.length() == 0 ? Locale.US : Locale.forLanguageTag(locale.replace('_', '-'));
		return DateTime.parse(value, false, loc);
	}
}
