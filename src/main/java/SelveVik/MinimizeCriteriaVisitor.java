/*
 * Simplifies the criteria of the result nodes passed to handle. Nodes with named content go
 * through a BooleanSimplifier whose case sensitivity comes from the connection options. Nodes with
 * only content or placeholders go through a ConditionSimplifier. supports admits exactly the nodes
 * that one of these two branches handles.
 */
package SelveVik;

import java.util.List;

/**
 * Minimizes the search criteria by simplifying the expressions.
 */
final class MinimizeCriteriaVisitor extends
    ElementProcessor {
    private ConnectionView options;

    /**
     * Constructs the visitor.
     */
    public MinimizeCriteriaVisitor(
        SchemaLookup target,
        ConnectionView options,
        List<Exception> errors) {
        super(OptionKey.MinimizeCriteria,
            target, errors);
        this.options = options;
    }

    @Override
    public void handle(
        ResultNode element, StatementScope path) {
        // simplify the boolean
        if (hasNamedContent(element)) {
            try {
                // is this case sensitive mode?
                boolean isCaseSensitive = false;
                // With no options, or with any QueryEngineMode other than CaseSensitive (compared
                // ignoring case), simplification is case-insensitive.
                if (options != null)
                    isCaseSensitive = StringUtil.equalsIgnoreCase(
                        "CaseSensitive", options
                            .resolveName("QueryEngineMode"));

                // run it through the simplifier
                BooleanSimplifier simplifier = new BooleanSimplifier(
                    isCaseSensitive);
                simplifier
                    .rewrite(new SqlStatement(element));
            } catch (Exception e) {
                // Failures are collected rather than thrown, so handle still returns normally.
                errors.add(e);
            }
        } else if (hasContentOrPlaceholder(element))
            new ConditionSimplifier(null,
                errors).runWithFallback(element, target, path);
    }

    @Override
    protected boolean supports(
        ResultNode element) {
        return hasNamedContent(element)
            || hasContentOrPlaceholder(element);
    }
}
