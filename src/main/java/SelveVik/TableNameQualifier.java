/*
 * Fills in missing qualifiers on table references in parsed statements, using the catalog and
 * schema that a SchemaLookup supplies. visit handles selects, recursing into both sides of a
 * compound select. For insert, update and delete it qualifies the target and then visits the inner
 * query. resolveRef rebuilds a reference when something changed and otherwise returns the same
 * object, so callers detect a change by identity.
 */
package SelveVik;

import java.util.List;

public class TableNameQualifier extends ErrorTrappingHandler {

    public TableNameQualifier(ErrorTrappingHandler parent, List<Exception> errors) {
        super(parent, errors);
    }

    @Override
    public void visit(ResultNode statement, SchemaLookup metaSrc, StatementScope q) throws Exception {
        if (statement instanceof BoundedRowSet) {
            if (statement instanceof CompositeSelect) {
                visit(((CompositeSelect) statement).getLeftSource(), metaSrc, q);
                visit(((CompositeSelect) statement).getRightSource(), metaSrc, q);
                return;
            }

            // Any row set that is not a compound select is taken to be a SelectQuery here. Columns
            // are walked before the metaSrc check, so they are visited even without a lookup.
            SelectQuery select = (SelectQuery) statement;

            ResultNodeWalker v = new ResultNodeWalker(this, errors, metaSrc, q);

            v.walkColumns(statement);

            if (metaSrc == null) {
                return;
            }

            TableSource expr = select.getRoot();

            if (expr == null) {
                return;
            }

            // A source that carries a value is left unqualified.
            if (expr.hasValue()) {
                return;
            }

            expr = resolveRef(expr, metaSrc);

            Argument condition = expr.getFilter();

            // Follows the join chain: each join's target is resolved, the join is rebuilt around a
            // changed target, and the next join comes from that target's filter.
            while (condition != null) {
                TableSource left = condition.getTarget();
                TableSource left2 = resolveRef(left, metaSrc);

                if (left2 != left) {
                    expr = ConditionUtils.replaceJoin(expr, condition, new Argument(condition.getJoinType(), left2, condition.getCondition(), condition.getUsing(), condition.getOptions()));
                }

                condition = left2.getFilter();
            }

            select.setRoot(expr);
        }
        else if ((statement instanceof InsertStatementBase)
                || (statement instanceof UpdateStatement)
                || (statement instanceof DeleteStatement)) {
            statement.setRoot(resolveRef(statement.getRoot(), metaSrc));

            BoundedRowSet source = null;

            if (statement instanceof InsertStatementBase) {
                source = ((InsertStatementBase) statement).getSource();
            }
            else if (statement instanceof UpdateStatement) {
                source = ((UpdateStatement) statement).getSelectSource();
            }
            else {//DeleteStatement
                source = ((DeleteStatement) statement).getWhereQuery();
            }

            if (source != null) {
                visit(source, metaSrc, q);
            }
        }
    }

    private TableSource resolveRef(TableSource expr, SchemaLookup metaSrc) throws Exception {
        TableSource expr2 = expr;

        if (expr.hasParent()) {
            // A reference with a parent is handled by wrapping the parent in a throwaway select
            // with an empty column list and visiting it, which qualifies the parent's tables
            // recursively.
            SelectQuery tmpSelect = new SelectQuery(null);
            tmpSelect.setRoot(expr.getParent());
            tmpSelect.attachEntries(new CloneableList<NamedTypeBase>());

            visit(tmpSelect, metaSrc, StatementScope.create(tmpSelect));

            if (expr.getParent() != tmpSelect.getRoot()) {
                expr2 = TableSource.builderOf(null, null, expr.getName())
                        .setAlias(expr.getAlias())
                        .setFilter(expr.getFilter())
                        .setParent(tmpSelect.getRoot())
                        .setNestedQuery(null)
                        .setValue(null)
                        .build();
            }
        }
        else if (!expr.hasNestedQuery() && ((expr.getSchema() == null) || (expr.getTable() == null))) {
            // The first part (getSchema) defaults to the lookup's catalog and the second
            // (getTable) to its schema; e.g. a bare orders with catalog c and schema s becomes c,
            // s, orders, keeping its alias and filter.
            String catalog = expr.getSchema();
            String schema = expr.getTable();

            if (catalog == null) {
                catalog = metaSrc.getCatalog();
            }

            if (schema == null) {
                schema = metaSrc.getSchema();
            }

            expr2 = TableSource.builderOf(catalog, schema, expr.getName())
                    .setAlias(expr.getAlias())
                    .setFilter(expr.getFilter())
                    .build();
        }

        return expr2;
    }
}
