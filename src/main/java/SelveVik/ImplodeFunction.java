/*
 * Joins the params strings in order with attrs[0] as separator, or a single space when attrs is
 * null or empty; null params is an error.
 */
package SelveVik;

public class ImplodeFunction implements StringArrayFunction
{
	
	@Override
	public String invokeMerged(String[] params, String[] attrs)
			throws CodedException2
	{
		final String DEFAULT_SEPARATOR = " ";
		
		String separator = DEFAULT_SEPARATOR;
		
		if( params == null )
		{
			throw new FunctionException(StringUtil.getClassName(this), "The attribute must exist for it to be exploded.");
		}
		if( attrs != null && attrs.length > 0 )
		{
			separator = attrs[0];
		}
		
		StringBuilder sb = new StringBuilder();
		
		for( int i = 0; i < params.length; i++ )
		{
			// Example: ["a", "b", "c"] with "," gives "a,b,c"; an empty array gives "".
			if( i != 0 )
				sb.append(separator);
			sb.append(params[i]);
		}
		
		return sb.toString();
	}
	
}
