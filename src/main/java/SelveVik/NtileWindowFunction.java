package SelveVik;

/**
 * Set up entirely by its base class.
 */
class NtileWindowFunction extends AggregateFunctionBase
{
	/**
	 * The NTILE window function, with a BIGINT (-5) result.
	 */
	public NtileWindowFunction()
	{
		super(WIN_NTILE_FUNCTION, -5);
	}
}
