/*
 * Passes fetches on to the delegate after marking the statement's handle with
 * ExecutedFromTopOfChain set to false.
 */
package SelveVik;

public class TopOfChainOperator extends DelegatingStore {
	public TopOfChainOperator(ConnectionView statementParent, ProviderConnection parentConnection) {
		super(statementParent, parentConnection);
	}

	@Override
	public ResultRowCursor fetchRows(StatementHandle statement, SqlParameterList parameterValues, int offset) throws Exception {
		// A null statement or handle skips the mark but still fetches.
		if (statement != null && statement.getHandle() != null) {
			statement.getHandle().put("ExecutedFromTopOfChain", false);
		}
		return super.fetchRows(statement, parameterValues, offset);
	}

	public ProviderConnection getInput() {
		return delegate;
	}

	public boolean hasInput() {
		return delegate != null;
	}

	/**
	 * This is always the opposite of hasInput.
	 */
	public boolean isDetached() {
		return delegate == null;
	}
}
