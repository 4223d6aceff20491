package SelveVik;

/**
 * The VARP aggregate.
 */
class VarpSqlFunction extends AvgSqlFunction
{
	public VarpSqlFunction()
	{
		super(AGG_VARP_FUNCTION);
	}
}
