/*
 * An append-only, ordered list of RelativeOrderClause items: add creates, stores and returns a new
 * clause, and get reads one by index. current is a public slot this class never sets.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

public class SyncBlock {
	private List<RelativeOrderClause> items = new ArrayList<RelativeOrderClause>();
	public RelativeOrderClause current = null;

	public int size() {
		return items.size();
	}

	public RelativeOrderClause get(int index) {
		return items.get(index);
	}

	public RelativeOrderClause add() {
		RelativeOrderClause i = new RelativeOrderClause();
		items.add(i);
		return i;
	}
}
