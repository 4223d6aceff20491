package SelveVik;

/**
 * A statement that commits a transaction: COMMIT [WORK | TRANSACTION].
 */
public class CommitStatement extends ResultNode {

	/**
	 * Creates an empty un-initialized instance.
	 */
	public CommitStatement(SqlNodeVisitor parent) {
		super(parent);
	}

	/**
	 * Creates an instance by parsing the token text from the input.
	 */
	public CommitStatement(SqlTokenReader text, SqlNodeVisitor parent) throws Exception {
		super(parent);
		text.expectToken("COMMIT");
		Token token = text.nextToken();
		if (token.matchesText("WORK") || token.matchesText("TRANSACTION"))
			token = text.nextToken();
		if (!token.isEmptyToken() && !token.isDelimiter()) {
			throw ErrorChainFactory.createError(
					"Unexpected token encountered: [{0}].", token.text);
		}
	}

	@Override
	public void accept(ExpressionVisitor visitor) throws Exception {
		// Ignored
	}

	@Override
	public Object clone() {
		CommitStatement clone = new CommitStatement(null);
		clone.copyFrom(this);
		return clone;
	}
}
