package SelveVik;

/**
 * A statement that loads the memory query of the given name: LOADMEMORYQUERY name. The name is
 * kept as the label.
 */
public class LoadMemoryQueryStatement extends ResultNode {

	/**
	 * Creates an empty un-initialized instance.
	 */
	public LoadMemoryQueryStatement(SqlNodeVisitor parent) {
		super(parent);
	}

	/**
	 * Creates an instance by parsing the token text from the input.
	 */
	public LoadMemoryQueryStatement(SqlTokenReader text, SqlNodeVisitor parent) throws Exception {
		super(parent);
		text.expectToken("LOADMEMORYQUERY");
		Token name = text.nextToken();
		if (name.isEmptyToken() || name.isDelimiter())
			throw text.syntaxError(ErrorChainFactory.format("Expected a name after {0}.", "LOADMEMORYQUERY"));
		setLabel(name.text);
		Token token = text.nextToken();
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
		LoadMemoryQueryStatement clone = new LoadMemoryQueryStatement(null);
		clone.copyFrom(this);
		return clone;
	}
}
