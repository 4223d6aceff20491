package SelveVik;

/**
 * Escapes the value for use inside a JavaScript string literal in either quote style.
 */
public class FormatFunction extends BaseFunction3 implements StringArrayFunction
{
	@Override
	public String evaluate(String value, String[] args) throws CodedException2
	{
		if (value == null)
			return "";
		// JSON escaping covers backslash, double quote and control characters; JavaScript also
		// needs the single quote, and "</" is broken up so the text cannot end a script block.
		return StringUtil.toJsonString(value, false).replace("'", "\\'").replace("</", "<\\/");
	}
}
