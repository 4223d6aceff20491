package SelveVik;

/**
 * The process-wide text charset of the protocol and stream components: what text is encoded to
 * bytes with and what input streams are read with. Empty means the default, UTF-8.
 */
public class Base64Util
{
	private static final String DEFAULT_CHARSET = "UTF-8";
	private static volatile String charset = "";

	public static void setCharset(String value)
	{
		charset = (value == null) ? "" : value;
	}

	/** The charset as set; empty when none was set. */
	public static String getCharset()
	{
		return charset;
	}

	public static String getDefaultEncoding()
	{
		return DEFAULT_CHARSET;
	}

	public static String getInputCharset()
	{
		return charset.length() > 0 ? charset : DEFAULT_CHARSET;
	}

	public static String getOutputCharset()
	{
		return charset.length() > 0 ? charset : DEFAULT_CHARSET;
	}

	/** The text encoded with the output charset. */
	public static byte[] toBytes(String text) throws ProviderException
	{
		return StringUtil.toBytes(text, getOutputCharset());
	}

	public static byte[] encode(String text) throws ProviderException
	{
		return toBytes(text);
	}

	/** The bytes decoded with the input charset. */
	public static String decode(byte[] data) throws ProviderException
	{
		return StringUtil.decode(data, getInputCharset());
	}
}
