package SelveVik;

/**
 * Returns the "file" value of a connection string; the first modifier, if any, is the base path
 * for relative files.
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
			QueryParser2 parser = StringUtil.parseConnectionString(name, DateTime.now(), basePath);
			return parser.getValue("file");
		}
		catch (Exception e)
		{
			// Any parse error is rethrown as CodedException2 tagged with this class name.
			throw new CodedException2(StringUtil.getClassName(this), StringUtil.getMessage(e));
		}
	}
}
