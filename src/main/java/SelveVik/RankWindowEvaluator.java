package SelveVik;

/**
 * RANK, or DENSE_RANK with denseRank, evaluated as a window; it requires ORDER BY and rejects framing and DISTINCT.
 */
public class RankWindowEvaluator extends RecordBase {

	private boolean denseRank;
	
	public RankWindowEvaluator(AggregateFunction source, ColumnDescriptor context, QueryExecutionContext connection, boolean denseRank) {
		super(source, context, connection);
		this.denseRank = denseRank;
	}
	
	@Override
	public void accumulate(String aggregation, SqlExpression groupByLimit, SqlExpression q, SqlExpression extraInputs, boolean distinctArgs) throws Exception {
		if (extraInputs == null) {
			requireOrderBy(aggregation);
		}
		
		if (distinctArgs) {
			rejectFrame(aggregation);
		}
		
		if (getWindow().isDistinct()) {
			rejectDistinct(aggregation);
		}
	}
	
	@Override
	protected CountingState resolveArgument(ElementList items, int index, boolean isPartial) {
		// When the index lies past the supplied items, a fresh accumulator is made, and its type
		// depends on denseRank.
		if (items.size() <= index) {
			if (denseRank) {
				return new DenseRankState();
			} else {
				return new RankState();				
			}
		} else {
			return (CountingState) items.elementAt(index);
		}
	}
	
	@Override
	protected TreeNode2 computeValue(CountingState accept, TreeNode2 settings) throws Exception {
		WindowQuery query = (WindowQuery) getWindow();
		((RankState) accept).update(query.getFrameSize(), query.isDescending(), getAggregate());
		return accept;
	}
	
	@Override
	public int getFrameMode() {
		return -5;
	}
	
}
