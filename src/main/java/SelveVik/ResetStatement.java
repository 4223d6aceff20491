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
			throw text.syntaxError(ErrorChainFactory.format("Expected a name after {0}.", "RESET"));
		// A name may take more words, as in RESET SCHEMA CACHE.
		StringBuilder label = new StringBuilder(name.text);
		Token token = text.nextToken();
		while ((token.type == TokenType.Identifier || token.type == TokenType.Keyword) && !token.isEmptyToken()) {
			label.append(' ').append(token.text);
			token = text.nextToken();
		}
		setLabel(label.toString());
		if (!token.isEmptyToken() && !token.isDelimiter()) {
			throw ErrorChainFactory.createError(
					"Unexpected token encountered: [{0}].", token.text);
		}
	}

	public String getName() {
		return getLabel();
	}

	/** RESET SCHEMA CACHE starts the cache listeners afresh: start() clears every cached object. */
	public boolean isStart() {
		return StringUtil.equalsIgnoreCase(getLabel(), "SCHEMA CACHE");
	}

	/** RESET CREDENTIALS stops the cache listeners: stop() drops the cached root entries. */
	public boolean isStop() {
		return StringUtil.equalsIgnoreCase(getLabel(), "CREDENTIALS");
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
