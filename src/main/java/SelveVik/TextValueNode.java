/*
 * An expression node that evaluates to its fixed text for any row and reports its code as the
 * token index, not the index given to the base constructor.
 */
package SelveVik;

class TextValueNode extends Expression {

	private String text;
	int code;

	public TextValueNode(int code, String text, int tokenIndex) {
		super(tokenIndex);
		this.code = code;
		this.text = text;
	}

	@Override
	protected Object compute(String[] row) throws EvaluationException {
		return this.text;
	}

	@Override
	public int getTokenIndex() {
		return this.code;
	}
}
