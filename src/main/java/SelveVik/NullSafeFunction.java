/*
 * Unescapes XML in its input and returns empty text for any input StringUtil.isEmpty accepts; the
 * args array is ignored.
 */
package SelveVik;

public class NullSafeFunction extends BaseFunction3 implements StringArrayFunction
{

	public NullSafeFunction()
	{
	}

	@Override
	public String evaluate(String s, String args[])
		throws CodedException2
	{
		if(StringUtil.isEmpty(s))
			return "";
		else
			return StringUtil.unescapeXml(s);
	}
}
