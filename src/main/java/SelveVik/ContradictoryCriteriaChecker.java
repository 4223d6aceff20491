/*
 * Registered under the ContradictoryCriteria option, it takes nodes with named content and passes
 * each, wrapped in an SqlStatement, to ContradictionToFalseRewriter.
 */
package SelveVik;

import java.util.List;

public final class ContradictoryCriteriaChecker extends ElementProcessor {
	public ContradictoryCriteriaChecker(SchemaLookup m, List<Exception> e) {
		super(OptionKey.ContradictoryCriteria, m, e);
	}

	@Override
	protected boolean supports(ResultNode e) {
		return hasNamedContent(e);
	}

	@Override
	public void handle(ResultNode node, StatementScope context) {
		try {
			new ContradictionToFalseRewriter().rewrite(new SqlStatement(node));
		} catch (Exception e) {
			// A failure is added to the shared errors list instead of stopping processing.
			errors.add(e);
		}
	}
}
