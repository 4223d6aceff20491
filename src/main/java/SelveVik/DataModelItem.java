package SelveVik;

/**
 * A holder of a name.
 */
class DataModelItem
{
	// Declare variables
	private String name;

	/***
	 * This function returns the name.
	 * 
	 * @return - the name.
	 */
	public String getName()
	{
		// Never assigned here, so this returns null unless a subclass or reflection sets it.
		return name;
	}
}
