/*
 * Gives a query tree a placeholder table source when a select has none. Composite selects are
 * split and each side handled on its own. Plain selects get their columns walked first. If the
 * select still has no root source, its row and table source lists are emptied and it gets a source
 * named "#DUMMY".
 */
package SelveVik;

import java.util.List;

final class DummyColumnVisitor extends ErrorTrappingHandler {

    public DummyColumnVisitor(ErrorTrappingHandler fooContext, List<Exception> parentErrors) {
        super(fooContext, parentErrors);
    }

    @Override
    public void visit(ResultNode node, SchemaLookup db,
                      StatementScope qinfo) throws Exception {
        // Only BoundedRowSet nodes are handled; any other node is left untouched.
        if (!(node instanceof BoundedRowSet)) return;

        if (node instanceof CompositeSelect) {
            visit(((CompositeSelect) node).getLeftSource(), db, qinfo);
            visit(((CompositeSelect) node).getRightSource(), db, qinfo);
            return;
        }

        (new ResultNodeWalker(this, errors, db, qinfo)).walkColumns(node);

        // Any BoundedRowSet that is not a CompositeSelect must be a SelectQuery here, or this cast
        // throws ClassCastException.
        SelectQuery q = (SelectQuery) node;
        // A select that already has a root source is left as the walk left it.
        if (q.getRoot() != null) return;

        if (q.getRows() != null && q.getRows().size() > 0) {
            q.setRows(new CloneableList<ResultColumn>());
        }
        if (q.newColumns() != null && q.newColumns().size() > 0) {
            q.setTableSourcesFlag(new CloneableList<AbstractNode>(), false);
        }
        q.setRoot(TableSource.builder("#DUMMY").build());
    }

}
