package SelveVik;

/**
 * Implementation of the FIRST function.
 */
public class ToStringFormatter extends ArrayJoiner implements StringArrayFunction
{
	/**
	 * Returns the first value.
	 * @return The first value, or an empty string when there is none.
	 */
	@Override
	public String invoke(String[] values) throws CodedException2
	{
		// Null and empty input both give an empty string rather than an error.
		if( values != null && values.length > 0 )
		{
			return(values[0]);
		}

		return("");
	}
}
