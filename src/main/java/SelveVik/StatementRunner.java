/*
 * For each select node it is handed, wraps the query in a SqlStatement and rewrites it with a
 * ChainRewriter built on the stored connection.
 */
package SelveVik;

final class StatementRunner extends ChainedProcessor {
	private ProviderConnection connection;

	public StatementRunner(ChainedProcessor parent, ProviderConnection connection) {
		super(parent);
		this.connection = connection;
	}

	@Override
	protected void handleNode(SelectQuery query) throws Exception {
		ChainRewriter rewriter = new ChainRewriter(this.connection);
		rewriter.rewrite(new SqlStatement(query));
	}
}
