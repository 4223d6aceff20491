package SelveVik;

/**
 * Converts a local date to UTC. The first parameter is the output format (the default format when
 * empty), the second the pattern the value is parsed with.
 */
public class ToUtcFormatter extends BaseFunction3 implements StringArrayFunction
{
	@Override
	public String evaluate(String value, String[] params) throws CodedException2
	{
		try
		{
			String format = params != null && params.length > 0 ? params[0] : null;
			String pattern = params != null && params.length > 1 ? params[1] : null;
			return DateTimes.parseOrDefault(value, DateTime.now(), pattern).toUtc().format(format);
		}
		catch (Exception e)
		{
			throw new CodedException2(StringUtil.getClassName(this), StringUtil.getMessage(e));
		}
	}
}
