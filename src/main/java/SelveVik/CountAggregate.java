/*
 * Counts rows as a running aggregate. resolveArgument fetches or creates the counter and sets
 * passThrough, and computeValue then reads that flag, so these calls must run in that order.
 */
package SelveVik;

public class CountAggregate extends RecordBase
{
	private boolean passThrough;
	
	public CountAggregate(AggregateFunction schema, QueryExecutionContext ctx)
	{
		super(schema, null, ctx);
	}
	
	protected Object extractInt(CountingState sv)
	{
		return (int) sv.getCount();
	}
	
	@Override
	protected CountingState resolveArgument(ElementList data, int count,
			boolean cond)
	{
		passThrough = cond;
		// When no slot exists at the index count, a new ObjectWrapper holding 0 is used.
		return (data.size() <= count) 		    ? new ObjectWrapper(Integer.valueOf(0))
				: (CountingState)data.elementAt(count);
	}
	
	@Override
	protected TreeNode2 computeValue(CountingState sv, TreeNode2 expr)
			throws
				Exception
	{
		if (passThrough)
			return sv;
		else
		{
			sv.increment();
			
			// The count is stored as an Integer value.
			sv.setValue(extractInt(sv));

			
			return sv;
		}
	}
	
	@Override
	public boolean requiresOrder()
	{
		return true;
	}
	
	@Override
	public int getFrameMode()
	{
		return 4;
	}
	
}
