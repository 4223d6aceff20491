package SelveVik;

import java.util.List;

class SelectTreeVisitor extends ErrorTrappingHandler {
    public SelectTreeVisitor(ErrorTrappingHandler parent, List<Exception> errors) {
        super(parent, errors);
    }

    @Override
    public void visit(BaseCommand element, MetadataSource4 schemaLookup, QueryContext3 context) throws Exception {
        // Non-request elements are skipped. Joins are walked into both sides, so a nested join
        // reaches every select.
        if (!(element instanceof Request)) {
            return;
        }
        if (element instanceof JoinSource) {
            this.visit(((JoinSource)element).getLeftSource(), schemaLookup, context);
            this.visit(((JoinSource)element).getRightSource(), schemaLookup, context);
        } else {
            // Any request that is not a JoinSource is cast to SelectSource.
            SelectSource select = (SelectSource)element;
            new NodeVisitor3(this, this.errors, schemaLookup, context).walkColumns(select);
            // a select list holding only one empty list expression is cleared.
            if (select.newColumns() != null && select.newColumns().size() == 1 && select.newColumns().get(0) instanceof ListExpr
                    && ((ListExpr)select.newColumns().get(0)).getItems().length == 0) {
                select.newColumns().clear();
            }
        }
    }
}
