package SelveVik;

/**
 * Makes the value usable as a file name: characters that Windows or Unix file systems do not allow
 * become the first parameter (default "_").
 */
public class ToFileNameFormatter extends BaseFunction3 implements StringArrayFunction
{
	@Override
	public String evaluate(String value, String[] args) throws CodedException2
	{
		if (value == null)
			return "";
		String replacement = args != null && args.length > 0 && args[0] != null ? args[0] : "_";
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c < 0x20 || "\\/:*?\"<>|".indexOf(c) >= 0)
				sb.append(replacement);
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
