package SelveVik;

class CoderList extends ValueList {
	public CoderBase getItem(int index) {
		// The cast throws if an item is not a CoderBase.
		return ( CoderBase) items.get(index);
	}

	public CoderBase getNode(int index) { return getItem(index); }

	/**
	 * Takes the coders of another list in place of its own.
	 */
	public void setHeader(CoderList other) {
		clear();
		addAll(other);
	}
}
