/*
 * Result node that reads and drops every remaining token from the reader, keeps nothing from them,
 * ignores visitors, and on clone copies only ResultNode state.
 */
package SelveVik;

final class EmptyQueryRewriter extends ResultNode
{
	public EmptyQueryRewriter(SqlTokenReader r, SqlNodeVisitor v) throws Exception {
		super(v);

		while (!r.isAtEnd())
			r.nextToken();
	}

	private EmptyQueryRewriter() {
		super(null);
	}

	@Override
	public void accept(ExpressionVisitor v) throws Exception {
	}

	@Override
	public Object clone() {
		EmptyQueryRewriter r = new EmptyQueryRewriter();
		r.copyFrom(this);
		return r;
	}

	@Override
	protected void copyFrom(ResultNode src) {
		super.copyFrom(src);
	}
}
