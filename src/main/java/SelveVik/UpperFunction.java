/*
 * Upper-cases its single argument with the default locale. A null argument returns null, and any
 * other argument count is an error.
 */
package SelveVik;

/**
 * Transforms the argument string to upper case.
 * 
 */
public class UpperFunction extends ArrayJoiner implements StringArrayFunction
{
	@Override
	public String invoke(String[] str) throws CodedException2
	{
		if (str.length != 1)
			throw FunctionErrorMessages.newException("upper", "You must set one parameter.");
		if (str[0] == null)
			return null;
		return str[0].toUpperCase();
	}
}
