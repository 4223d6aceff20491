package SelveVik;

public class StringFunction extends AbstractTextFunction implements ScalarFunction
{

	public StringFunction()
	{
	}
	
	/**
	 * Returns the input trimmed, or an empty string for null or empty input; parameters are
	 * ignored.
	 */
	@Override
	public String evaluate(String input, String[] parameters)
	throws FunctionException
	{
		if ( Utilities.isEmpty( input ) )
			return "";
		return Utilities.trim( input );
	}

}
