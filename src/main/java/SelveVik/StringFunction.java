/*
 * Trims its input with StringUtil.trim, returns "" when StringUtil.isEmpty reports the input
 * empty, and ignores the parameters.
 */
package SelveVik;

public class StringFunction extends BaseFunction3 implements StringArrayFunction
{

	public StringFunction()
	{
	}
	
	@Override
	public String evaluate(String input, String[] parameters)
	throws CodedException2
	{
		if ( StringUtil.isEmpty( input ) )
			return "";
		return StringUtil.trim( input );
	}

}
