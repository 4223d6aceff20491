package SelveVik;

/**
 * The DENSE_RANK window function, with a BIGINT (-5) result.
 */
class LowPriorityTask extends AggregateFunctionBase
{
  public LowPriorityTask()
  {
    super(WIN_DENSE_RANK_FUNCTION, -5);
  }

};
