/*
 * An ArrayList whose clone copies one level deep: elements that implement Copyable are cloned, and
 * all others are shared with the copy.
 */
package SelveVik;

import java.util.ArrayList;

public class CloneableList<T> extends ArrayList<T> implements Copyable {
	public CloneableList() {
		super();
	}

	public CloneableList(java.util.Collection<? extends T> items) {
		super(items);
	}

	public CloneableList(int capacity) {
		super(capacity);
	}

	@Override
	public Object clone() {
		CloneableList newList = new CloneableList(size());
		for (T object : this) {
			if (object instanceof Copyable) {
				Copyable copyable = (Copyable) object;
				Object result = copyable.clone();
				newList.add(result);
			} else {
				newList.add(object);
			}
		}
		return newList;
	}

	/**
	 * Passing an int index selects remove(int), so this never falls through to remove(Object),
	 * even when T is Integer.
	 */
	public void removeAt(int index) {
		remove(index);
	}
}
