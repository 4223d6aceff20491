package SelveVik;

/**
 * JSON string escaping for the writers that build JSON text by hand (the quotes are theirs).
 */
class JsonUtil
{
	/** The escaped text of a JSON string literal, without quotes; null gives "". */
	static String escape(String value)
	{
		return value == null ? "" : StringUtil.toJsonString(value, false);
	}

	static void escapeTo(String value, StringBuffer out)
	{
		out.append(escape(value));
	}
}
