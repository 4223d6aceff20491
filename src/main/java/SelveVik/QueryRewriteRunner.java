package SelveVik;

import java.util.List;

/**
 * TableExprWithQuery: a query that reads from a nested query (in its FROM root or a joined table)
 * gets the nested query merged into it. Column references are resolved and wildcards expanded
 * first, so the merge sees the columns the nested query gives.
 */
final class QueryRewriteRunner extends ElementProcessor {

    public QueryRewriteRunner(OptionKey key, SchemaLookup target, List<Exception> errors) {
        super(key, target, errors);
    }

    @Override
    public void handle(ResultNode element, StatementScope context) {
        // Built innermost-first: column resolution runs, then expansion, then the merge.
        QueryNormalizer normalizer = new QueryNormalizer(null, errors);
        ColumnExpansionVisitor expander = new ColumnExpansionVisitor(normalizer, errors);
        new SubqueryRewriter(expander, errors).runWithFallback((BoundedRowSet) element, target, context);
    }

    @Override
    protected boolean supports(ResultNode element) {
        if (!hasNamedContent(element)) {
            return false;
        }
        if (element instanceof CompositeSelect) {
            return true;
        }
        // A table expression with a query: the root or a joined table is a nested query.
        for (TableSource table = element.getRoot(); table != null;
                table = table.hasFilter() ? table.getFilter().getTarget() : null) {
            if (table.hasNestedQuery()) {
                return true;
            }
        }
        return false;
    }
}
