/*
 * Element processor under the NestedJoin key that, for nodes with named content, rewrites the node
 * as a BoundedRowSet through a NormalizationRewriter with fallback and the shared error list.
 */
package SelveVik;

import java.util.List;

final class NestedJoinVisitor extends ElementProcessor {

	public NestedJoinVisitor(final SchemaLookup aTree,
			final List<Exception> aErrors) {
		super(OptionKey.NestedJoin, aTree, aErrors);
	}

	@Override
	public void handle(final ResultNode aTarget, final StatementScope aContext) {
		new NormalizationRewriter(null, errors).runWithFallback((BoundedRowSet) aTarget,
				target, aContext);
	}

	@Override
	protected boolean supports(ResultNode aTarget) {
		return hasNamedContent(aTarget);
	}
}
