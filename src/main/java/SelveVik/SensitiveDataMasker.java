package SelveVik;

import java.util.regex.Pattern;

/**
 * Masks sensitive data in text content.
 */
class SensitiveDataMasker
{
	private final static String MASK = "******";
	private final DataFormat type;
	private final Pattern pattern;
	private final String replacement;
	private final String startDelimiter;
	private final String endDelimiter;

	public SensitiveDataMasker(DataFormat type, String key)
	{
		this.type = type;
		String pattern = null;
		String replacement = null;
		this.startDelimiter = null;
		this.endDelimiter = null;

		switch (this.type)
		{
			case JSON:
			{
				pattern = "\"{1}%K%\"{1}\\s*:{1}\\s*\"{1}.+?\"{1}(?=\\s*[,}])";
				replacement = "\"%K%\": \"" + MASK + "\"";
				break;
			}
			case XML:
			{
				pattern = "<([^>:]+:)?%K%([^>]*)>[^<]+</([^:>]+:)?%K%\\s*>";
				replacement = "<$1%K%$2>" + MASK + "</$3%K%>";
				break;
			}
			case HTTP_HEADER:
			{
				pattern = "(((?<=\\W)?%K%=(\"){1})(.+?)(\"){1}(?=[,&])|((?<=\\W)?%K%=(.+?)(?=[&]))|((?<=\\W)?%K% *[: =] *([']([^'])*[']))|((?<=\\W)?%K% *[: =] *([\"]([^\"])*[\"]))|((?<=\\W)?%K%*[: =] *(.*[^?](?:(\\r\\n)|(\\r)|(\\n)|$))))";
				replacement = "%K%: " + MASK + "\r\n";
				break;
			}
			case KEY_VALUE:
			{
				pattern = "(((?<=\\W)?%K%=(\"){1})(.+?)(\"){1}(?=[,&])|((?<=\\W)?%K%=(.+?)(?=[&]))|((?<=\\W)?%K% *[: =] *([']([^'])*[']))|((?<=\\W)?%K% *[: =] *([\"]([^\"])*[\"]))|((?<=\\W)?%K%*[: =] *(.*[^?](?:(\\r\\n)|(\\r)|(\\n)|$))))";
				replacement = "%K%:" + MASK;
				break;
			}
			case PARAMETER:
			{
				pattern = "(((?<=\\W)?%K%=(\"){1})(.+?)(\"){1}(?=[,&])|((?<=\\W)?%K%=(.+?)(?=[&]))|((?<=\\W)?%K% *[: =] *([']([^'])*[']))|((?<=\\W)?%K% *[: =] *([\"]([^\"])*[\"]))|((?<=\\W)?%K%*[: =] *(.*[^?](?:(\\r\\n)|(\\r)|(\\n)|$))))";
				replacement = "%K% = " + MASK;
				break;
			}
		}

		this.pattern = Pattern.compile(pattern.replace("%K%",
			StringUtil.quoteRegex(key)), Pattern.CASE_INSENSITIVE);
		this.replacement = replacement.replace("%K%", key);
	}

	public SensitiveDataMasker(String startDelimiter, String endDelimiter)
	{
		this.type = DataFormat.CUSTOM_DELIMITER;
		this.pattern = null;
		this.replacement = null;
		this.startDelimiter = startDelimiter;
		this.endDelimiter = endDelimiter;
	}

	/**
	 * Masks sensitive text string.
	 * @param text the string to mask.
	 * @return the masked string.
	 */
	public String mask(String text)
	{
		if (this.type == DataFormat.CUSTOM_DELIMITER)
		{
			int startIndex = 0;
			int startLength = this.startDelimiter.length();
			int endLength = this.endDelimiter.length();

			while (true)
			{
				int i = text.indexOf(this.startDelimiter, startIndex);

				if (i == -1)
				{
					break;
				}

				int j = text.indexOf(this.endDelimiter, i + startLength);

				if (j == -1)
				{
					break;
				}

				// Length change caused by masking the section.
				int adjustment = (j - (i + startLength)) - MASK.length();

				text = text.substring(0, i + startLength) + MASK +
					text.substring(j);

				startIndex = (j + (endLength) - adjustment);
			}

			return text;
		}
		else
		{
			return this.pattern.matcher(text).replaceAll(this.replacement);
		}
	}

	/**
	 * Returns the cache key for a masker pattern.
	 * @param type the text format type.
	 * @param key the key to mask.
	 * @return the pattern key.
	 */
	public static String cacheKey(DataFormat type, String key)
	{
		switch (type)
		{
			case JSON:
			{
				return "json\u0000" + key;
			}
			case XML:
			{
				return "xml\u0000" + key;
			}
			case HTTP_HEADER:
			{
				return "header\u0000" + key;
			}
			case KEY_VALUE:
			{
				return "keyvalue\u0000" + key;
			}
			case PARAMETER:
			{
				return "parameter\u0000" + key;
			}
		}

		return null;
	}
}
