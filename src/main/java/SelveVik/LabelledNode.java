/*
 * A result node that carries only a label string. accept does nothing, and clone creates an empty
 * instance and copies the base state and the label through copyFrom.
 */
package SelveVik;

final class LabelledNode extends ResultNode {

	private String	label;

	public LabelledNode(String label)
			throws Exception {
		super(null);
		this.label = label;
	}

	private LabelledNode() {
		super(null);
	}

	@Override
	public void accept(ExpressionVisitor serializer) throws Exception {
	}

	@Override
	public Object clone() {
		LabelledNode result = new LabelledNode();
		result.copyFrom(this);
		return result;
	}

	@Override
	protected void copyFrom(ResultNode source) {
		super.copyFrom(source);
		label = ((LabelledNode) source).label;
	}
}
