package SelveVik;

import java.util.List;

/**
 * Query processor for the RemoveDistinctIfColumnUnique option. For nodes with named content, it
 * sends a QueryFilterVisitor, built with this processor's target, over the node.
 */
final class RemoveDistinctProcessor extends ElementProcessor {
    public RemoveDistinctProcessor(SchemaLookup metadata, List<Exception> errors) {
        super(OptionKey.RemoveDistinctIfColumnUnique, metadata, errors);
    }

    @Override
    public void handle(ResultNode node, StatementScope queryContext) {
        QueryFilterVisitor visitor = new QueryFilterVisitor(this.target);

        try {
            // Exceptions from the visit are collected in the shared errors list rather than
            // stopping processing.
            node.accept(visitor);
        } catch (Exception e) {
            this.errors.add(e);
        }

    }

    @Override
    protected boolean supports(ResultNode node) {
        return this.hasNamedContent(node);
    }
}
