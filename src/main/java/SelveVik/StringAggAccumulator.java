/*
 * Accumulates string aggregation: resolveArgument returns the state stored at a position or a new
 * ListJoiner when none exists yet, and computeValue appends each non-leaf value with the window's
 * cached values into that same list.
 */
package SelveVik;

public class StringAggAccumulator extends RecordBase {
	public StringAggAccumulator(AggregateFunction agg, ColumnDescriptor col, QueryExecutionContext db) {
		super(agg, col, db);
	}

	@Override
	protected CountingState resolveArgument(ElementList elements, int position, boolean init) {
		if (elements.size() <= position) {
			return new ListJoiner();
		}
		return (CountingState) elements.elementAt(position);
	}

	@Override
	protected TreeNode2 computeValue(CountingState list, TreeNode2 agg) throws Exception {
		if (agg.isLeaf()) {
			return list;
		}

		((ListJoiner) list).appendValue(agg, getWindow().getCachedValues(), getAggregate());

		return list;
	}

	@Override
	public int getFrameMode() {
		return 12;
	}
}
