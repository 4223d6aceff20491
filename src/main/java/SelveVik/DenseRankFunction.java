package SelveVik;

/**
 * The DENSE_RANK window function, with a BIGINT (-5) result.
 */
class DenseRankFunction extends AggregateFunctionBase
{
  public DenseRankFunction()
  {
    super(WIN_DENSE_RANK_FUNCTION, -5);
  }

};
