/*
 * Both values are fixed at construction and either may be null; the getters return the stored
 * references.
 */
package SelveVik;

/**
 * Immutable pair of two TableSource values.
 */
class SlotPair 
{
	private TableSource first;
	private TableSource second;

	public SlotPair(final TableSource first,
			        final TableSource second
			        ) 
	{
		this.first = first;
		this.second = second;
	}

	public TableSource getFirst() {
		return first;
	}

	public TableSource getSecond() {
		return second;
	}
}
