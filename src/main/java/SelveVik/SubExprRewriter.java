/*
 * Runs OrderedColumnsRewriter over a statement built from the node under the WrapSubExpr option.
 * It applies only to nodes with named content.
 */
package SelveVik;

import java.util.List;

final class SubExprRewriter extends ElementProcessor
{
	public SubExprRewriter(SchemaLookup metadata, List<Exception> errors) {
		super(OptionKey.WrapSubExpr, metadata, errors);
	}

	@Override
	public void handle(ResultNode t, StatementScope expander) {
		try {
			OrderedColumnsRewriter fer = new OrderedColumnsRewriter();
			fer.rewrite(new SqlStatement(t));
		}
		catch (Exception e) {
			// Failures are collected in the shared errors list rather than thrown, so processing
			// goes on.
			errors.add(e);
		}
	}

	@Override
	protected boolean supports(ResultNode t) {
		return hasNamedContent(t);
	}
}
