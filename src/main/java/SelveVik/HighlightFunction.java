package SelveVik;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wraps each occurrence of the first parameter in the value, matched without regard to case, in
 * a span whose style attribute is the second parameter, or in a b element when there is none.
 */
public class HighlightFunction extends BaseFunction3 implements StringArrayFunction
{
	@Override
	public String evaluate(String value, String[] params) throws CodedException2
	{
		if (params.length < 1)
			throw new FunctionException(StringUtil.getClassName(this), "You must set at least one parameter.");
		if (StringUtil.isEmpty(value) || StringUtil.isEmpty(params[0]))
			return value;
		String open = params.length > 1 && !StringUtil.isEmpty(params[1]) ? "<span style=" + params[1] + ">" : "<b>";
		String close = params.length > 1 && !StringUtil.isEmpty(params[1]) ? "</span>" : "</b>";
		// As in TagStyleFunction, neither the style nor the value is escaped.
		Matcher m = Pattern.compile(Pattern.quote(params[0]), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(open + m.group() + close));
		m.appendTail(sb);
		return sb.toString();
	}
}
