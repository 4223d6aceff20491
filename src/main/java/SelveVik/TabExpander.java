package SelveVik;

/**
 * Replaces each tab with spaces up to the next tab stop; the first parameter is the tab width
 * (default 8).
 */
public class TabExpander extends BaseFunction3 implements StringArrayFunction
{
	@Override
	public String evaluate(String value, String[] parameters) throws CodedException2
	{
		if (value == null)
			return null;
		int width = parameters != null && parameters.length > 0 ? StringUtil.parseInt(parameters[0], 8) : 8;
		if (width < 1)
			throw new CodedException2(StringUtil.getClassName(this), "The tab width must be positive.");
		StringBuilder sb = new StringBuilder(value.length() + 16);
		int column = 0;
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c == '\t')
			{
				int spaces = width - column % width;
				for (int j = 0; j < spaces; j++)
					sb.append(' ');
				column += spaces;
			}
			else
			{
				sb.append(c);
				column = c == '\n' || c == '\r' ? 0 : column + 1;
			}
		}
		return sb.toString();
	}
}
