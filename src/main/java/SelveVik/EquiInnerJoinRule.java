/*
 * Processor registered under OptionKey.EquiInnerJoin that applies to nodes with named content. It
 * hands each node, cast to BoundedRowSet, to a new JoinConditionRewriter that shares this rule's
 * error list.
 */
package SelveVik;

import java.util.List;

final class EquiInnerJoinRule extends ElementProcessor
{
	public EquiInnerJoinRule(SchemaLookup source, List<Exception> errors) {
		super(OptionKey.EquiInnerJoin, source, errors);
	}

	@Override
	public void handle(ResultNode node, StatementScope context) {
		JoinConditionRewriter rewriter = new JoinConditionRewriter(null, this.errors);
		rewriter.runWithFallback((BoundedRowSet)node, this.target, context);
	}

	@Override
	protected boolean supports(ResultNode node) {
		return hasNamedContent(node);
	}
}
