/*
 * Processor for OptionKey.RightJoin that applies to nodes with named content. It hands each node,
 * cast to BoundedRowSet, to a new ConditionRewriter that shares this rule's error list.
 */
package SelveVik;

import java.util.List;

final class RightJoinRule extends ElementProcessor
{
	public RightJoinRule(SchemaLookup source, List<Exception> errors) {
		super(OptionKey.RightJoin, source, errors);
	}

	@Override
	public void handle(ResultNode node, StatementScope context) {
		ConditionRewriter rewriter = new ConditionRewriter(null, this.errors);
		rewriter.runWithFallback((BoundedRowSet)node, this.target, context);
	}

	@Override
	protected boolean supports(ResultNode node) {
		return hasNamedContent(node);
	}
}
