package SelveVik;

public class MaxAggregate extends RecordBase {
	public MaxAggregate(AggregateFunction function, ColumnDescriptor data, QueryExecutionContext server) {
		super(function, data, server);
	}

	@Override
	protected TreeNode2 computeValue(CountingState state, TreeNode2 node) throws Exception {
		// take the incoming node's value when nothing is held yet or it orders first
		TreeNode2 selected = state;
		if (state.isLeaf() || state.compareWith(node, getAggregate()) < 0)
			selected = node;

		state.setValue(selected.getValue());
		return state;
	}

	@Override
	public boolean requiresOrder() {
		return true;
	}
}
