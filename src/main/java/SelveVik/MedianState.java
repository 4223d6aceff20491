/*
 * Collects values given to setData in a list instead of storing them; processItem computes a
 * percentile of the list as selected by flag, clears it and stores the result through the parent's
 * setData. The state reports a leaf while the list is empty, and copies made by newInstance share
 * the same item references.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

public class MedianState extends CountingState {

	private List<TreeNode2> items = new ArrayList<>();

	public MedianState() {
		super(null);
	}

	public void processItem(int flag, QueryExecutionContext exo) throws Exception {
		TreeNode2 data = new MedianAggregator(exo).percentile(items, flag);
		items.clear();
		super.setData(data.getData());
	}

	@Override
	protected CountingState newInstance() {
		MedianState state = new MedianState();
		for (TreeNode2 item : items) {
			state.items.add(item);
		}
		return state;
	}

	@Override
	protected void onReset() {
		items.clear();
		super.setData(null);
	}

	@Override
	public boolean isLeaf() {
		return items.size() == 0;
	}

	@Override
	public void setData(Object data) {
		items.add((TreeNode2) data);
	}
}
