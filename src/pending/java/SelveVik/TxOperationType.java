package SelveVik;

/**
 * Wraps a Segment so it can be listed as a node of type id 5 named "TX".
 */
class TxOperationType extends NodeList {

	private Segment wrapped;

	public TxOperationType(Segment target) {
		this.wrapped = target;
	}

	@Override
	public String getName() {
		return "TX";
	}

	@Override
	public String getDescription() {
		// Uses the segment's label; a null segment throws here.
		return wrapped.getLabel();
	}

	@Override
	public int getTypeId() {
		return 5;
	}

	@Override
	public Segment getSegment() {
		return wrapped;
	}

	@Override
	public Segment getOwnerSegment() {
		return wrapped;
	}
	
}
