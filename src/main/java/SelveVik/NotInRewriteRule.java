/*
 * Rewrite rule registered under the ReplaceCaseWithNotIn option: for statements with named content
 * it wraps the statement and runs CaseNotInRewriter on it. Any exception from the rewrite is added
 * to the inherited errors list rather than thrown.
 */
package SelveVik;

import java.util.List;

final class NotInRewriteRule extends ElementProcessor {

    public NotInRewriteRule(SchemaLookup metaData, List<Exception> warnings) {
        super(OptionKey.ReplaceCaseWithNotIn, metaData, warnings);
    }

    @Override
    public void handle(ResultNode statement, StatementScope context) {
        SqlStatement obstinSt = new SqlStatement(statement);
        try {
			new CaseNotInRewriter().rewriteStatement(obstinSt);
		} catch (Exception e) {
			errors.add(e);
		}
	}

    @Override
    protected boolean supports(ResultNode statement) {
        return hasNamedContent(statement);
    }
}
