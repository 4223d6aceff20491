package SelveVik;

public class WildcardExpression extends SegmentNode {
	public WildcardExpression() {
		// The node is reset and then named "*" as its wildcard marker.
		reset(3);
		setName("*");
	}

	/**
	 * tagName in the case of wildcard the name of the first child
	 */
	@Override
	public String getTagName() {
		// Falls back from the first segment to the first child. An empty string means neither
		// exists.
		if (isSegment(0))
			return this.getChildAsWildcardExpression(0).getTagName();

		if (this.getChildCount() > 0)
			return this.getChild(0).getTagName();

		return "";
	}

	@Override
	public String toString() {
		return "{ " + getTagName() + "[" + getMinOccurs() + "," + getMaxOccurs()
			+ "] }";
	}
}
