/*
 * Query processor for the TableauOperator option. For nodes with named content, it runs
 * CaseBooleanRewriter over the node wrapped in a SqlStatement.
 */
package SelveVik;

import java.util.List;

final class TableauOperatorProcessor extends ElementProcessor {
    public TableauOperatorProcessor(SchemaLookup metadata, List<Exception> errors) {
        super(OptionKey.TableauOperator, metadata, errors);
    }

    @Override
    public void handle(ResultNode node, StatementScope queryContext) {
        // Rewrite failures go into the shared errors list and are not thrown.
        try {
            (new CaseBooleanRewriter()).rewrite(new SqlStatement(node));
        } catch (Exception e) {
            this.errors.add(e);
        }

    }

    @Override
    protected boolean supports(ResultNode node) {
        return this.hasNamedContent(node);
    }
}
