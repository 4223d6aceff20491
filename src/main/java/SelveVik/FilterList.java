package SelveVik;

import java.util.ArrayList;

/**
 * The filters of one kind registered on a cursor, in the order they were added.
 */
class FilterList implements Releasable {

	private ArrayList<ChangeFlags> items = new ArrayList<ChangeFlags>();

	/**
	 * Adds the filter and returns its index; a filter already in the list is not added again and
	 * gives -(index + 1).
	 */
	public int add(ChangeFlags filter) {
		int index = items.indexOf(filter);
		if (index >= 0)
			return -(index + 1);
		items.add(filter);
		return items.size() - 1;
	}

	/**
	 * A bare kind is kept as a filter that guards that kind and stops no row.
	 */
	public int add(ChangeFlags.Kind kind) {
		return add(new ChangeFlags(null, kind, false, false, items.size()));
	}

	public ChangeFlags get(int index) {
		return items.get(index);
	}

	public int size() {
		return items.size();
	}

	public void clear() {
		items.clear();
	}

	@Override
	public void release() {
		for (ChangeFlags filter : items)
			filter.release();
		items.clear();
	}
}
