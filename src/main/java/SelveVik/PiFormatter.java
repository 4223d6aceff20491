package SelveVik;

/**
 * PI() takes no arguments.
 */
public class PiFormatter extends ArrayJoiner implements StringArrayFunction
{
	@Override
	public String invoke(String[] args) throws CodedException2
	{
		if (args.length != 0)
			throw FunctionErrorMessages.newException("PI", "No parameters are accepted.");
		return "" + Math.PI;
	}
}
