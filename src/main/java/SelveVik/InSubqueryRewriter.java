package SelveVik;

/**
 * Replaces one sub-query filter of a statement (the IN (SELECT ...) node, found by identity) with
 * a condition that lists the sub-query's values, so the statement can be run again without the
 * sub-query.
 */
class InSubqueryRewriter extends StatementRewriter {

	private final CriticalExtensionNode target;

	private final AbstractUpdateCommand replacement;

	public InSubqueryRewriter(CriticalExtensionNode target, AbstractUpdateCommand replacement) {
		this.target = target;
		this.replacement = replacement;
	}

	@Override
	protected AbstractUpdateCommand rewriteCondition(AbstractUpdateCommand node) throws Exception {
		return node == target ? replacement : super.rewriteCondition(node);
	}
}
