package SelveVik;

/**
 * Immutable pair of two QueryNode2 values.
 */
class SlotPair 
{
	private QueryNode2 first;
	private QueryNode2 second;

	public SlotPair(final QueryNode2 first,
			        final QueryNode2 second
			        ) 
	{
		this.first = first;
		this.second = second;
	}

	public QueryNode2 getFirst() {
		return first;
	}

	public QueryNode2 getSecond() {
		return second;
	}
}
