/*
 * Processor for the ResolveTableAlias option that hands each supported node to a SubqueryRewriter.
 */
package SelveVik;

import java.util.List;

/**
 * Element processor for the {@code ResolveTableAlias} option.
 */
final class TableAliasResolver extends ElementProcessor {

    public TableAliasResolver(final SchemaLookup target, List<Exception> errors) {
        super(OptionKey.ResolveTableAlias, target, errors);
    }

    @Override
    public void handle(ResultNode node, StatementScope context) {
        // Each call builds a new rewriter with no parent and casts the node to BoundedRowSet.
        SubqueryRewriter rewriter = new SubqueryRewriter(null, errors);
        rewriter.runWithFallback((BoundedRowSet)node, target, context);
    }

    @Override
    protected boolean supports(ResultNode node) {
        return hasNamedContent(node);
    }
}
