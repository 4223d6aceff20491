package SelveVik;

class DefaultFrameType extends AggregateFunctionBase 
{
	public DefaultFrameType()
	{
		// PERCENT_RANK gives a DOUBLE (8).
		super(WIN_PERCENT_RANK_FUNCTION, 8);
	}
}
