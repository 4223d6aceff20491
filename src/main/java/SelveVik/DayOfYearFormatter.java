package SelveVik;

/**
 * Returns the day of the year of the date parsed from the value; the first parameter, if any, is
 * the pattern.
 */
public class DayOfYearFormatter extends BaseFunction3 implements StringArrayFunction
{
	@Override
	public String evaluate(String value, String[] parameters) throws CodedException2
	{
		try
		{
			String pattern = parameters != null && parameters.length > 0 ? parameters[0] : null;
			return StringUtil.formatInt(DateTimes.parseOrDefault(value, DateTime.now(), pattern).getDayOfYear());
		}
		catch (Exception e)
		{
			throw new CodedException2(StringUtil.getClassName(this), StringUtil.getMessage(e));
		}
	}
}
