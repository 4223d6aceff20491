package SelveVik;

/**
 * Document tree node of index 1 for one segment: named by the segment tag, with the segment as
 * its attributes and schema.
 */
class OperationNode extends NodeList {
	private Segment segment;

	public OperationNode(Segment segment) {
		this.segment = segment;
	}

	@Override
	public String getName() {
		return segment != null ? segment.getName() : "";
	}

	@Override
	public int getIndex() {
		return 1;
	}

	@Override
	public Segment getAttributes() {
		return segment;
	}

	@Override
	public Segment getSchema() {
		return segment;
	}
}
