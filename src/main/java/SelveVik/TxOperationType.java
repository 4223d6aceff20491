/*
 * Presents a Segment as node "TX" at fixed index 5; its namespace is the segment's name, and
 * attributes and schema both return the segment.
 */
package SelveVik;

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
	public String getNamespace() {
		return wrapped.getName();
	}

	@Override
	public int getIndex() {
		return 5;
	}

	@Override
	public Segment getAttributes() {
		return wrapped;
	}

	@Override
	public Segment getSchema() {
		return wrapped;
	}
	
}
