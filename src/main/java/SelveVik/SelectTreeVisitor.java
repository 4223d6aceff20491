/*
 * Walks a select tree. It recurses into the left and right sources of each CompositeSelect and
 * runs a ResultNodeWalker over the columns of each other select. Elements that are not a
 * BoundedRowSet are ignored, and that check also ends the recursion for a source of any other
 * type.
 */
package SelveVik;

import java.util.List;

class SelectTreeVisitor extends ErrorTrappingHandler {
    public SelectTreeVisitor(ErrorTrappingHandler parent, List<Exception> errors) {
        super(parent, errors);
    }

    @Override
    public void visit(ResultNode element, SchemaLookup schemaLookup, StatementScope context) throws Exception {
        if (!(element instanceof BoundedRowSet)) {
            return;
        }
        if (element instanceof CompositeSelect) {
            this.visit(((CompositeSelect)element).getLeftSource(), schemaLookup, context);
            this.visit(((CompositeSelect)element).getRightSource(), schemaLookup, context);
        } else {
            // Any request that is not a CompositeSelect is cast to SelectQuery.
            SelectQuery select = (SelectQuery)element;
            // The walker receives this visitor as its handler, together with the error list,
            // schema lookup and scope.
            new ResultNodeWalker(this, this.errors, schemaLookup, context).walkColumns(select);
            // a select list holding only one empty list expression is cleared.
            if (select.newColumns() != null && select.newColumns().size() == 1 && select.newColumns().get(0) instanceof NodeSequence
                    && ((NodeSequence)select.newColumns().get(0)).getNodes().length == 0) {
                // This runs after the walk. A select list made of exactly one NodeSequence with
                // zero nodes is emptied, so no empty list expression remains as a column.
                select.newColumns().clear();
            }
        }
    }
}
