/*
 * Query processor for the MinimizeIsnullKeyColumn option. For nodes with named content, it wraps
 * the node in a SqlStatement and runs SchemaNullCheckRewriter over it with this processor's
 * target.
 */
package SelveVik;

import java.util.List;

final class IsnullKeyProcessor extends ElementProcessor {
    public IsnullKeyProcessor(SchemaLookup metadata, List<Exception> errors) {
        super(OptionKey.MinimizeIsnullKeyColumn, metadata, errors);
    }

    @Override
    public void handle(ResultNode node, StatementScope queryContext) {
        try {
            (new SchemaNullCheckRewriter(this.target)).rewrite(new SqlStatement(node));
        } catch (Exception e) {
            // Rewrite failures are added to the shared errors list instead of being thrown, so
            // later processors still run.
            this.errors.add(e);
        }

    }

    @Override
    protected boolean supports(ResultNode node) {
        return this.hasNamedContent(node);
    }
}
