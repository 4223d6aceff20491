/*
 * Holds a fixed index inside a BatchCursor made only through the static factory, and deliverBatch
 * returns that index.
 */
package SelveVik;

class IndexedWrapper extends BatchCursor {
	private int index;

	public static IndexedWrapper create(int index, QueryOptions options) {
		return new IndexedWrapper(index, options);
	}

	private IndexedWrapper(int index, QueryOptions options) {
		// The superclass gets zero and two nulls, so only options come from the caller.
		super(0, null, null, options);
		this.index = index;
	}

	public int deliverBatch() {
		return index;
	}
}
