package SelveVik;

/**
 * List whose items are all ExecutionStats.
 */
class ResultList extends ValueList {

	/**
	 * Throws ClassCastException if an item is of any other type.
	 */
	public ExecutionStats itemAt(int i) {
		return (ExecutionStats) items.get(i);
	}

	public ExecutionStats get(int i) { return itemAt(i); }
}
