package SelveVik;

/**
 * Immutable pair of two DomainName values.
 */
class SlotPair 
{
	private DomainName first;
	private DomainName second;

	public SlotPair(final DomainName first,
			        final DomainName second
			        ) 
	{
		this.first = first;
		this.second = second;
	}

	public DomainName getFirst() {
		return first;
	}

	public DomainName getSecond() {
		return second;
	}
}
