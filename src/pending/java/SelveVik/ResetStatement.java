package SelveVik;

/**
 * A statement that resets the state that a name stands for, such as RESET CREDENTIALS. The name is
 * kept as the label.
 */
public class ResetStatement extends ResultNode {

	/**
	 * Creates an empty un-initialized instance.
	 */
	public ResetStatement(SqlNodeVisitor parent) {
		super(parent);
	}

	/**
	 * Creates an instance by parsing the token text from the input.
	 */
	public ResetStatement(SqlTokenReader text, SqlNodeVisitor parent) throws Exception {
		super(parent);
		text.expectToken("RESET");
		Token name = text.nextToken();
		if (name.isEmptyToken() || name.isDelimiter())
			throw text.syntaxError(ErrorFactory2.format("Expected a name after {0}.", "RESET"));
		setLabel(name.text);
		Token token = text.nextToken();
		if (!token.isEmptyToken() && !token.isDelimiter()) {
			throw ErrorFactory2.createError(
					"Unexpected token encountered: [{0}].", token.text);
		}
	}

	@Override
	public void accept(ExpressionVisitor visitor) throws Exception {
		// Ignored
	}

	@Override
	public Object clone() {
		ResetStatement clone = new ResetStatement(null);
		clone.copyFrom(this);
		return clone;
	}
}
