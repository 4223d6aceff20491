package SelveVik;

/**
 * Set up entirely by its base class.
 */
class DefaultFilter2 extends AggregateFunctionBase
{
	/**
	 * The NTILE window function, with a BIGINT (-5) result.
	 */
	public DefaultFilter2()
	{
		super(WIN_NTILE_FUNCTION, -5);
	}
}
