/*
 * Joins the given attribute values into one string, with a comma between neighbours unless a first
 * separator part is given.
 */
package SelveVik;

public class JoinAttributeValues implements StringArrayFunction
{
	@Override
	public String invokeMerged(String[] args, String[] separatorParts) throws CodedException2
	{
		if(args == null || args.length < 1)
			throw new CodedException2(StringUtil.getClassName(this), "Attribute value is required.");
		
		String separator = ",";
		if(separatorParts != null && separatorParts.length > 0)
			separator = separatorParts[0];

		String ret = "";
		for(int x=0; x < args.length; x++)
			ret += args[x] + (x==args.length-1 ? "" : separator);
		return ret;
	}
}
