package SelveVik;

/**
 * Set up entirely by its base class.
 */
class DefaultFilter2 extends RecordSet
{
	/**
	 * Constructs the instance from the inherited default key and type code -5.
	 */
	public DefaultFilter2()
	{
		super(defaultKey, -5);
	}
}
