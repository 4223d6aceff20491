/*
 * Checks ORDER BY items by rewriting each one, adding failures to the shared error list instead of
 * throwing.
 */
package SelveVik;

import java.util.List;

final class OrderByChecker extends ElementProcessor {

	public OrderByChecker(SchemaLookup source, List<Exception> list) {
		super(OptionKey.StrExprOrderBy, source, list);
	}

	@Override
	public void handle(ResultNode element, StatementScope context) {
		try {
			new QueryNodeFilter().rewriteSortItem(new SqlStatement(element));
		} catch (Exception e) {
			errors.add(e);
		}
	}

	/**
	 * Only nodes with named content are handled.
	 */
	@Override
	protected boolean supports(ResultNode column) {
		return hasNamedContent(column);
	}

}
