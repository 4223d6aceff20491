/*
 * Returns the year of a date string as text, passing the first parameter, if any, to the parser
 * and falling back to the current time. Any failure becomes a CodedException2 that carries the
 * class name and the message.
 */
package SelveVik;

public class StringFunction4 extends BaseFunction3 implements StringArrayFunction
{
	public String evaluate(String s, String[] parameters) throws CodedException2
	{
		try
		{
			String index = null;

			if (parameters != null && parameters.length > 0)
				index = parameters[0];

			DateTime dir = DateTimes.parseOrDefault(s, DateTime.now(), index);
			return StringUtil.formatInt(dir.getYear());
		}
		catch (Exception e)
		{
			throw new CodedException2(StringUtil.getClassName(this), StringUtil.getMessage(e));
		}
	}
}
