package SelveVik;

import java.util.List;

/**
 * Removes the catalog (database) name from the tables a statement reads: db.schema.table becomes
 * schema.table, in the FROM chain, nested joins and nested queries.
 */
final class ClearCachedValuesVisitor extends ErrorTrappingHandler {

    public ClearCachedValuesVisitor(ErrorTrappingHandler parent, List<Exception> errors) {
        super(parent, errors);
    }

    @Override
    public void visit(ResultNode node, SchemaLookup source, StatementScope context) throws Exception {
        if (node instanceof CompositeSelect) {
            visit(((CompositeSelect) node).getLeftSource(), source, context);
            visit(((CompositeSelect) node).getRightSource(), source, context);
            return;
        }
        TableSource root = node.getRoot();
        if (root == null) {
            return;
        }
        if (!(node instanceof SelectQuery)) {
            // other statements name one target table
            node.setRoot(clear(root, source, context));
            return;
        }
        TableSource resolved = clear(root, source, context);
        Argument filter = resolved.getFilter();
        // each joined table in turn; a changed one is put back into the chain
        while (filter != null) {
            TableSource next = clear(filter.getTarget(), source, context);
            if (next != filter.getTarget()) {
                resolved = ConditionUtils.replaceJoin(resolved, filter,
                        new Argument(filter.getJoinType(), next, filter.getCondition(), filter.getUsing(), filter.getOptions()));
            }
            filter = next.getFilter();
        }
        ((SelectQuery) node).setRoot(resolved);
    }

    private TableSource clear(TableSource node, SchemaLookup source, StatementScope context) throws Exception {
        if (node.hasNestedQuery()) {
            visit(node.getNestedQuery(), source, context);
            return node;
        }
        if (node.hasParent()) {
            SelectQuery temp = new SelectQuery(null);
            temp.setRoot(node.getParent());
            temp.attachEntries(new CloneableList<NamedTypeBase>());
            visit(temp, source, context);
            return temp.getRoot() == node.getParent() ? node
                    : new TableSource.Builder(node).setParent(temp.getRoot()).build();
        }
        if (node.getSchema() == null || node.hasValue()) {
            return node;
        }
        return TableSource.builderOf(null, node.getTable(), node.getName()).setAlias(node.getAlias())
                .setFilter(node.getFilter()).setParent(node.getParent()).setNestedQuery(node.getNestedQuery())
                .setValue(node.getValue()).setAppliedFunction(node.getAppliedFunction()).setCondition(node.getCondition()).build();
    }
}
