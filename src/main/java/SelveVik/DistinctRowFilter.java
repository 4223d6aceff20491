/*
 * Handles the Distinct option. supports() scans the columns with a ClauseScanner for a bounded row
 * set, and handle() runs a visitor chain over the query against the target.
 */
package SelveVik;

import java.util.List;

final class DistinctRowFilter extends ElementProcessor {
    public DistinctRowFilter(SchemaLookup m, List<Exception> errors) {
        super(OptionKey.Distinct, m, errors);
    }

    @Override
    public void handle(ResultNode query, StatementScope ec) {
        // The chain is built from the inside out: ColumnExpansionVisitor passes to
        // ConstantOneVisitor, which passes to DistinctRewriter; the null successor ends the chain.
        ErrorTrappingHandler flattener = new DistinctRewriter(null, errors);
        flattener = new ConstantOneVisitor(flattener, errors);
        ColumnExpansionVisitor comments = new ColumnExpansionVisitor(flattener, errors, true);
        comments.runWithFallback((BoundedRowSet) query, target, ec);
    }

    @Override
    protected boolean supports(ResultNode query) {
        ClauseScanner combiner = new ClauseScanner();
        try {
            combiner.walkColumns(query);
        } catch (Exception e) {
            errors.add(e);
        }
        return combiner.hasBoundedRowSet();
    }
}
