package SelveVik;

/**
* RootAccount.java
*/
class RootAccount extends NodeList
{
	/** Returns the root name. */
	@Override
	public String getName()
	{
		return "";
	}
	
	/** Returns the root namespace. */
	@Override
	public String getNamespace()
	{
		return "";
	}
	
	/** Returns the root index. */
	@Override
	public int getIndex()
	{
		// The index is fixed at 6, and the name and namespace are always empty.
		return 6;
	}
	
	/** Returns the root attributes. */
	@Override
	public Segment getAttributes()
	{
		return null;
	}
	
	/** Returns true if the text is "root". */
	@Override
	public boolean matchesName( String text )
	{
		// Name matching is exact and case-sensitive, so only "root" matches, never the empty name
		// returned by getName.
		return "root".equals( text );
	}
}
