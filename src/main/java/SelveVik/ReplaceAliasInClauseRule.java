/*
 * Rewrites aliases in one clause, chosen by its context option, by handing the node to
 * GroupByOrderByHavingRewriter. It applies only to nodes with named content.
 */
package SelveVik;

import java.util.List;

public final class ReplaceAliasInClauseRule extends ElementProcessor
{
	public ReplaceAliasInClauseRule(SchemaLookup metadata, List<Exception> errors, OptionKey context) {
		super(context, metadata, errors);
	}

	@Override
	public void handle(ResultNode t, StatementScope expander) {
		// Any context other than the GROUP BY and ORDER BY options selects HAVING.
		ClauseType ct = context == OptionKey.ReplaceAliasInGroupBy ? ClauseType.GROUPBY : (context == OptionKey.ReplaceAliasInOrderBy ? ClauseType.ORDERBY : ClauseType.HAVING);
		new GroupByOrderByHavingRewriter(null, errors, ct).runWithFallback(t, target, expander);
	}

	@Override
	protected boolean supports(ResultNode t) {
		return hasNamedContent(t);
	}
}
