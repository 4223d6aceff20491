package SelveVik;

import java.util.List;

 /*package*/ final class CriteriaWithNotRule extends ElementProcessor {
    public CriteriaWithNotRule(final SchemaLookup target, final List<Exception> errors) {
        super(OptionKey.CriteriaWithNot, target, errors);
    }

    @Override
    public void handle(final ResultNode node, final StatementScope context) {
        // The rewrite works on a SqlStatement wrapper built around the node, not on the node
        // directly.
        final SqlStatement queryObject = new SqlStatement(node);
        try {
            new ConditionRewriter(null, errors).runWithFallback(queryObject.getTree(), target, context);
        } catch (Exception e) {
            // A failed rewrite is recorded in the shared error list instead of being thrown, so
            // later rules still run.
            errors.add(e);
        }
    }

    @Override
    protected boolean supports(final ResultNode node) {
        // Only nodes with named content are handed to this rule.
        return hasNamedContent(node);
    }
}
