package SelveVik;

/**
 * Returns a date as a Windows file time; the first modifier, if any, is the pattern the date is
 * parsed with.
 */
public class FileSchemeResolver extends BaseFunction3 implements StringArrayFunction
{
	@Override
	public String evaluate(String name, String[] modifiers) throws CodedException2
	{
		try
		{
			String basePath = null;
			if (modifiers != null && modifiers.length > 0)
				basePath = modifiers[0];
			DateTime parser = DateTimes.parseOrDefault(name, DateTime.now(), basePath);
			return parser.format("file");
		}
		catch (Exception e)
		{
			// Any parse error is rethrown as CodedException2 tagged with this class name.
			throw new CodedException2(StringUtil.getClassName(this), StringUtil.getMessage(e));
		}
	}
}
