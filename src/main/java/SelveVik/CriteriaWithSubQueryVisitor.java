/*
 * Element processor under the CriteriaWithSubQuery key that handles only nodes with named content.
 * It rewrites the node, which must be a BoundedRowSet, through a SemiAntiJoinRewriter with
 * fallback and reports into the shared error list.
 */
package SelveVik;

import java.util.List;

final class CriteriaWithSubQueryVisitor extends ElementProcessor {

	public CriteriaWithSubQueryVisitor(final SchemaLookup aTree,
			final List<Exception> aErrors) {
		super(OptionKey.CriteriaWithSubQuery, aTree, aErrors);
	}

	@Override
	public void handle(final ResultNode aTarget, final StatementScope aContext) {
		new SemiAntiJoinRewriter(OptionKey.CriteriaWithSubQuery, null, errors)
				.runWithFallback((BoundedRowSet) aTarget, target, aContext);
	}

	@Override
	protected boolean supports(ResultNode aTarget) {
		return hasNamedContent(aTarget);
	}
}
