/*
 * Window evaluator whose accumulate only checks how the function was written and keeps no data.
 * computeValue configures each PercentRankState with the window's frame width, its sort direction
 * and whether a frame size is set.
 */
package SelveVik;

public class PercentRankWindowEvaluator
    extends RecordBase
{
    public PercentRankWindowEvaluator(AggregateFunction schema, ColumnDescriptor column, QueryExecutionContext connection)
    {
        super(schema, column, connection);
    }

    @Override
    protected CountingState resolveArgument(ElementList header, int recordCount, boolean init)
    {
        // Reuses the state stored at position recordCount, or starts a new one at 0.0 when the
        // list has no entry there; for example, size 3 with recordCount 3 gives a new state.
        return header.size() <= recordCount ? new PercentRankState(0.0D) : (CountingState) header.elementAt(recordCount);
    }

    @Override
    public void accumulate(String name, SqlExpression first, SqlExpression second, SqlExpression orderBy, boolean framed)
        throws Exception
    {
        // Each check throws through its helper: ORDER BY is required, a frame clause is rejected,
        // and rejectDistinct is called when the window is a column reference.
        if (orderBy == null)
            requireOrderBy(name);
        if (framed)
            rejectFrame(name);
        if (getWindow().isColumnReference())
            rejectDistinct(name);
    }

    @Override
    protected TreeNode2 computeValue(CountingState record, TreeNode2 previous)
        throws Exception
    {
        WindowQuery windowQuery = (WindowQuery) getWindow();
        ((PercentRankState) record).configure(windowQuery.getFrameWidth(), windowQuery.isDescending(), windowQuery.getFrameSize() != 0);
        // The same record is returned configured, and previous is not used.
        return record;
    }

    @Override
    public boolean requiresOrder()
    {
        // Reports that this evaluator needs ordered input.
        return true;
    }

    @Override
    public int getFrameMode()
    {
        return 8;
    }
}
