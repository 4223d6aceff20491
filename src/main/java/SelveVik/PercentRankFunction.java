package SelveVik;

class PercentRankFunction extends AggregateFunctionBase 
{
	public PercentRankFunction()
	{
		// PERCENT_RANK gives a DOUBLE (8).
		super(WIN_PERCENT_RANK_FUNCTION, 8);
	}
}
