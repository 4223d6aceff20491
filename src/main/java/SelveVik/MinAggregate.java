package SelveVik;

/**
 * Window stage that keeps whichever value compares lower than the accumulator under the aggregate.
 */
public class MinAggregate extends RecordBase
{

    public MinAggregate(AggregateFunction function, ColumnDescriptor accessor, QueryExecutionContext context)
    {
        // Call the base constructor.
        super(function, accessor, context);
    }

    protected TreeNode2 computeValue(CountingState acc, TreeNode2 columnValue) throws Exception
    {
        // Update the current accumulator value.
        acc.setValue((acc.isLeaf() ? columnValue : acc.compareWith(columnValue, this.getAggregate()) > 0 ? columnValue : acc).getData());
        // Return the current accumulator values as the result.
        return acc;
    }

    /**
     * Results depend on row order, so input must be ordered.
     */
    public boolean requiresOrder()
    {
        return true;
    }


}
