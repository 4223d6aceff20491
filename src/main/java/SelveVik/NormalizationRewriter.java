/*
 * Rewrites the FROM items of select queries so that table references chained through parents
 * become flat joins. visit skips nodes that are not BoundedRowSet and recurses into both sides of
 * a CompositeSelect. For a SelectQuery it walks the columns first, then replaces each FROM item
 * that has a parent or a join condition with the result of normalize. normalize climbs the parent
 * chain recursively and rebuilds each TableSource with its builder. It then adds joins, taken
 * either from every filter collected in the sub-tree or from the item's single filter. The FROM
 * items are stored back on the query only after a change.
 */
package SelveVik;

import java.util.List;

/**
 * Normalizes the columns of select queries.
 */
/*package*/ class NormalizationRewriter extends ErrorTrappingHandler {

    public NormalizationRewriter(final ErrorTrappingHandler visitor, final List<Exception> errors) {
        super(visitor, errors);
    }

    @Override
    public void visit(final ResultNode query, final SchemaLookup context, final StatementScope options) throws Exception {
        if (!(query instanceof BoundedRowSet)) {
            return;
        }
        if (query instanceof CompositeSelect) {
            final CompositeSelect combined = (CompositeSelect) query;
            // Visit both sides of the compound query.
            visit(combined.getLeftSource(), context, options);
            visit(combined.getRightSource(), context, options);
            return;
        }
        // Any BoundedRowSet that is not a CompositeSelect is treated as a SelectQuery from here
        // on.
        SelectQuery simple = (SelectQuery) query;
        // Walk the columns before normalizing them.
        ResultNodeWalker replaced = new ResultNodeWalker(this, errors, context, options);
        // The column walk runs before the FROM items change, so it sees the table references as
        // they were.
        replaced.walkColumns(simple);
        CloneableList columns = simple.getFromItems();
        boolean rewritten = false;
        for (int c = 0; c < columns.size(); c++) {
            // The FROM items are the table references (TableSource) whose nested joins are flattened.
            TableSource column = (TableSource) columns.get(c);
            // An item with a parent is normalized first. The result is then checked for a join
            // condition, so one item can pass through normalize twice in the same loop step.
            if (column.hasParent()) {
                column = normalize(column);
                columns.set(c, column);
                rewritten = true;
            }
            if (AggregateChecker.hasJoinCondition(column)) {
                // A join condition that AggregateChecker does not accept as eliminable cannot be
                // flattened, and the whole visit ends with a SQL exception whose message contains
                // the statement text.
                if (!AggregateChecker.isJoinEliminable(column)) {
                    throw SqlExceptions.toSqlException(new ErrorDetails.Builder().setCode(0).setCategory(ErrorCategory.SQL).setFormattedMessage("Normalization is not supported for the SQL statement '{0}'.", simple.toString()).putProperty("exception.code", "Normalization No Support Exception").buildWithDefaultCategory());
                }
                columns.set(c, normalize(column));
                rewritten = true;
            }
        }
        // The FROM items are written back only if at least one of them changed.
        if (rewritten) {
            simple.setFromItems(columns);
        }
    }

    /**
     * Normalizes the specified column.
     */
    private static TableSource normalize(final TableSource column) throws Exception {
        TableSource normalized = column;
        // Recursion reaches the top-most parent first, and each level on the way back builds on
        // that normalized root.
        if (column.hasParent()) {
            normalized = normalize(column.getParent());
            // When the child's alias differs from its name, the rebuilt parent takes the child's
            // alias and keeps its own other parts. Otherwise the normalized parent is used
            // unchanged.
            if (column.hasAliasDifferentFromName()) {
                normalized = TableSource.builderOf(normalized.getSchema(), normalized.getTable(), normalized.getName()).setAlias(column.getAlias()).setFilter(normalized.getFilter()).setParent(normalized.getParent()).setNestedQuery(normalized.getNestedQuery()).setValue(normalized.getValue()).setAppliedFunction(normalized.getAppliedFunction()).setCondition(normalized.getCondition()).build();
            }
        } else {
            // A root is rebuilt with its filter and parent cleared and its other parts kept. If it
            // had a filter, that filter is added back below as a join.
            normalized = TableSource.builderOf(column.getSchema(), column.getTable(), column.getName()).setAlias(column.getAlias()).setFilter(null).setParent(null).setNestedQuery(column.getNestedQuery()).setValue(column.getValue()).setAppliedFunction(column.getAppliedFunction()).setCondition(column.getCondition()).build();
        }
        // For an eliminable item, the filter and the nested filters reachable from its target are
        // all collected, and each one becomes a join on the normalized result.
        if (AggregateChecker.isJoinEliminable(column)) {
            // Collect all join filters in the sub-tree.
            CloneableList filters = new CloneableList<>();
            if (column.hasFilter()) {
                filters.add(column.getFilter());
                // Collect the nested filters.
                RoutineParser.linkRoot(filters, column.getFilter().getTarget());
            }
            // Add all collected column conditions in a sub-tree.
            for (int i = 0; i < filters.size(); i++) {
                Argument equality = (Argument) filters.get(i);
                TableSource prefixed = equality.getTarget();
                // Each filter's target is climbed to its top-most parent. That root is rebuilt
                // without filter or parent, so the joined table carries no nested chain.
                while (prefixed.hasParent()) {
                    prefixed = prefixed.getParent();
                }
                normalized = ConditionUtils.addJoin(normalized, TableSource.builderOf(prefixed.getSchema(), prefixed.getTable(), prefixed.getName()).setAlias(prefixed.getAlias()).setFilter(null).setParent(null).setNestedQuery(prefixed.getNestedQuery()).setValue(prefixed.getValue()).setAppliedFunction(prefixed.getAppliedFunction()).setCondition(prefixed.getCondition()).build(), equality.getJoinType(), equality.getOptions(), equality.getUsing(), equality.getCondition());
            }
        } else if (column.hasFilter()) {
            // Recursively call normalization on the column of the condition.
            Argument condition = column.getFilter();
            TableSource prefixed = condition.getTarget();
            // Only a target that has a parent is normalized. A null target, or one without a
            // parent, is passed to addJoin as it is.
            if (prefixed != null && prefixed.hasParent()) {
                prefixed = normalize(prefixed);
            }
            normalized = ConditionUtils.addJoin(normalized, prefixed, condition.getJoinType(), condition.getOptions(), condition.getUsing(), condition.getCondition());
        }
        return normalized;
    }
}
