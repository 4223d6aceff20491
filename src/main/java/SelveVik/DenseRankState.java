/*
 * A RankState whose counter goes up once on each update with a non-zero action type. onReset adds
 * nothing to the reset, and newInstance hands back a fresh copy.
 */
package SelveVik;

class DenseRankState extends RankState
{

    public DenseRankState()
    {
    }

    @Override
    protected CountingState newInstance()
    {
        return new DenseRankState();
    }

    @Override
    protected void onReset()
    {
    }

    @Override
    public void update(int actionType, boolean ignored, QueryExecutionContext result)
    {
        if (actionType != 0)
        {
            increment();
        }
    }
}
