/*
 * Extends the average aggregate so that each column keeps a MedianState holder. resolveArgument
 * takes the holder from the history list by column index or creates a new one. computeValue stores
 * each node in the holder only when the first non-leaf node it saw had a numeric type code.
 * passValue then has the MedianState process its items with the frame mode and aggregate. The
 * numeric decision is made once and kept in instance fields for all later calls.
 */
package SelveVik;

public class MedianAccumulator extends AvgAggregate
{
    /**
     * Set from the first non-leaf node's type code. While it is false, computeValue stores
     * nothing.
     */
    private boolean filtering = false;
    /**
     * Cleared after the first non-leaf node, so the type check runs only once per accumulator.
     */
    private boolean firstPacket = true;
    
    public MedianAccumulator(AggregateFunction id, ColumnDescriptor columnId, QueryExecutionContext connection)
    {
        super(id, columnId, connection);
    }

    @Override
    protected CountingState resolveArgument(ElementList historyData, int columnSequence, boolean readHistory)
    {
        CountingState temp = null;
        // A column past the end of the history list starts a new empty MedianState.
        if (historyData.size() <= columnSequence)
            temp = new MedianState();
        else
            temp = (CountingState) historyData.elementAt(columnSequence);

        return temp;
    }

    @Override
    protected TreeNode2 computeValue(CountingState valueHolder, TreeNode2 nodeNow) throws Exception
    {
        if (firstPacket && !nodeNow.isLeaf())
        {
            int depth = nodeNow.getDepth();
            // getDepth is compared with the INT, SHORT and LONG codes, and SqlTypes.isNumericType
            // accepts other numeric codes.
            filtering = depth == TypeConstants.NumericType.INT.getCode() 
                    || depth == TypeConstants.NumericType.SHORT.getCode() 
                    || depth == TypeConstants.NumericType.LONG.getCode() 
                    || SqlTypes.isNumericType(depth);
            firstPacket = false;
        }
        if (filtering)
            valueHolder.setData(nodeNow);
        // Returns the holder, not the node, so the caller keeps accumulating into the same state.
        return valueHolder;
    }

    @Override
    protected TreeNode2 passValue(CountingState valueHolder) throws Exception
    {
        // Null and leaf holders are returned untouched; anything else must be an MedianState or
        // the cast fails.
        if (valueHolder == null || valueHolder.isLeaf())
            return valueHolder;

        ((MedianState)valueHolder).processItem(getFrameMode(), getAggregate());
        // The MedianState is updated in place, and the same holder object is returned.
        return valueHolder;    
    }

    
}
