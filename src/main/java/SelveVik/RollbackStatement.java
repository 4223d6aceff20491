package SelveVik;

/**
 * A statement that rolls back a transaction.
 */
public class RollbackStatement extends ResultNode {

	private String savepointName;

	/**
	 * Creates an empty un-initialized instance.
	 */
	public RollbackStatement(SqlNodeVisitor parent) {
		super(parent);
	}

	/**
	 * Creates an instance by parsing the token text from the input.
	 * 
	 * @param text
	 *            The input to parse.
	 */
	public RollbackStatement(SqlTokenReader text, SqlNodeVisitor parent) throws Exception {
		super(parent);
		text.expectToken("ROLLBACK");
		Token token = text.nextToken();
		if (!token.isEmptyToken()) {
			savepointName = token.text;
			token = text.nextToken();
			if (!token.isEmptyToken()) {
				throw ErrorChainFactory.createError(
						"Unexpected token encountered: [{0}].", token.text);
			}
		}
	}

	/**
	 * Returns the name of the save-point to which the transaction should be
	 * rolled back.
	 */
	public String getSavepointName() {
		// Null when the statement named no savepoint.
		return savepointName;
	}

	@Override
	public void accept(ExpressionVisitor visitor) throws Exception {
		// Ignored
	}

	/**
	 * Returns a copy of this node.
	 */
	@Override
	public Object clone() {

		// The clone has no parent; only the fields copied in copyFrom are carried over.
		RollbackStatement clone = new RollbackStatement(null);
		clone.copyFrom(this);
		return clone;
	}

	/**
	 * Copies the fields from the source node into this node.
	 * 
	 * @param source
	 *            The node to copy from.
	 */
	@Override
	protected void copyFrom(ResultNode source) {
		super.copyFrom(source);
		// The cast requires the source to be a RollbackStatement.
		this.savepointName = ((RollbackStatement) source).getSavepointName();
	}

}
