package SelveVik;

/**
 * Extracts a specific number of characters from the left.
 */
public class LeftFunction extends ArrayJoiner implements StringArrayFunction
{
	@Override
	public String invoke(String[] param) throws CodedException2
	{
		if (param.length != 2)
			throw FunctionErrorMessages.newException("left", "You must set two parameters.");
		if (param[0] == null)
			return null;
		String data = param[0];
		int count = -1;
		try
		{
			count = Integer.parseInt(param[1]);
		}
		catch (Exception ex)
		{
		}
		if (count < 0)
			throw FunctionErrorMessages.newException("left", "You must provide a positive number for the characters to count.");
		return data.substring(0, Math.min(count, data.length()));
	}
}
