package SelveVik;

import java.util.List;

final class JoinPlanRunner extends ElementProcessor {

	public JoinPlanRunner(SchemaLookup connection, List<Exception> errors) {
		super(OptionKey.SemiAntiJoinIN, connection, errors);
	}

	@Override
	public void handle(ResultNode item, StatementScope context) {
		SemiAntiJoinRewriter semiJoinProc = new SemiAntiJoinRewriter(OptionKey.SemiAntiJoinIN, null, this.errors);
		// Normalize the query first
		QueryNormalizer normalizer = new QueryNormalizer(semiJoinProc, this.errors);
		// Handle the column expansion
		ColumnExpansionVisitor colExpandProc = new ColumnExpansionVisitor(normalizer, this.errors);
		// Finally rewrite the IN subquery to normal relational query
		SubqueryRewriter inProc = new SubqueryRewriter(colExpandProc, this.errors);
		// The processors are built innermost-first, so the rewrite runs IN-subquery rewriting,
		// then column expansion, then normalization, then the semi/anti join step; reordering the
		// constructors changes that order.
		inProc.runWithFallback((BoundedRowSet)item, this.target, context);

	}

	@Override
	protected boolean supports(ResultNode item) {
		// Scan errors are collected, not thrown, so an unscannable node is just reported as
		// unsupported.
		ClauseScanner scanner = new ClauseScanner();
		try {
			scanner.walkColumns(item);
		} catch (Exception e) {
			this.errors.add(e);
		}
		return scanner.hasCriticalExtension();
	}

}
