/*
 * Rewrites the FROM items of select queries so that each right join becomes a left join with its
 * two sides swapped. visit descends into both sides of compound selects. For a plain select it
 * first walks the columns through ResultNodeWalker. It then sends every FROM item that contains a
 * right join through normalizeJoin and then rewriteRightJoin, and writes the result back into the
 * list. The shown methods never change a TableSource in place; each change builds a new one
 * through the builders, copying schema, table, name, alias, parent, nested query, value, applied
 * function and condition as needed.
 */
package SelveVik;

import java.util.List;

/**
 * Wandelt <code>RIGHT JOIN</code> Verknuepfungen in <code>FROM</code> Bloecken
 * in <code>LEFT JOIN</code> Verknuepfungen um.
 */
class ConditionRewriter extends ErrorTrappingHandler {

    public ConditionRewriter(ErrorTrappingHandler acceptor, List<Exception> errors) {
        super(acceptor, errors);
    }

    @Override
    public void visit(ResultNode node, SchemaLookup source, StatementScope alias) throws Exception {
        // Only bounded row sets are rewritten; every other node returns untouched.
        if (!(node instanceof BoundedRowSet)) {
            return;
        }

        if (node instanceof CompositeSelect) {
            visit(((CompositeSelect) node).getLeftSource(), source, alias);
            visit(((CompositeSelect) node).getRightSource(), source, alias);
            return;
        }

        // A bounded row set that is not a compound select must be a SelectQuery, otherwise this
        // cast throws ClassCastException.
        final SelectQuery stmt = (SelectQuery) node;
        
        // Erst die Spalten der Abfrage besuchen, dann die Joins
        // im "from" Block umschreiben.
        new ResultNodeWalker(this, errors, source, alias).walkColumns(stmt);

        // Items are replaced in the list by index, and the list is only handed back through
        // setFromItems when at least one item changed.
        final CloneableList<TableSource> from = stmt.getFromItems();
        boolean changed = false;
        for (int i = 0; i < from.size(); i++) {
            TableSource col = from.get(i);
            if (containsRightJoin(col)) {
                changed = true;
                // normalizeJoin must run first: rewriteRightJoin only looks at the first filter of
                // a level, so without it a right join further along a filter chain would stay
                // unchanged.
                col = normalizeJoin(col);
                col = rewriteRightJoin(col);
                from.set(i, col);
            }
        }
        if (changed) {
            stmt.setFromItems(from);
        }
    }
    
    /**
     * Loest die Filter-Kette der uebergebenen Spalte in verschachtelte Joins auf.
     */
    private static TableSource normalizeJoin(TableSource col) throws Exception {
        // A null source or one with no filter chain needs no restructuring and is returned as is.
        if (col == null || col.getFilter() == null) {
            return col;
        }

        // The base of the new join tree is the parent if there is one, else the nested query with
        // its alias, else a plain table built from schema, table, name and alias.
        TableSource result;
        if (col.hasParent()) {
            result = col.getParent();
        }
        else if (col.hasNestedQuery()) {
            result = TableSource.nestedQueryBuilder(col.getNestedQuery())
            										.setAlias(col.getAlias()).build();
        }
        else {
            result = TableSource.builderOf(col.getSchema(), col.getTable(),
                    col.getName()).setAlias(col.getAlias()).build();
        }

        Argument filter = col.getFilter();
        while (filter != null) {
            final TableSource right = filter.getTarget();
            // Die rechte Spalte ohne eigenen Filter neu aufbauen.
            TableSource rightLeftless = TableSource.builderOf(right.getSchema(), right
                       .getTable(), right.getName()).setAlias(right.getAlias())
                    .setFilter(null).setParent(right.getParent())
                    .setNestedQuery(right.getNestedQuery()).setValue(
                            right.getValue()).setAppliedFunction(right.getAppliedFunction())
                    .setCondition(right.getCondition()).build();

            // When the accumulated result already holds a join, it is wrapped in a nested join
            // before the next one is added, so the earlier joins sit one level down.
            if (result.hasFilter()) {
                result = TableSource.nestedJoinBuilder(result).build();
            }
            result = ConditionUtils.addJoin(result, rightLeftless,
                                  filter.getJoinType(), filter.getOptions(), filter.getUsing(),
                                  filter.getCondition());

            // The next step comes from the original target, because the copy above dropped its
            // filter.
            filter = right.getFilter();
        }

        return result;
    }
    
    /**
     * Prueft, ob die Spalte oder ihre Filter-Kette einen <code>RIGHT JOIN</code> enthaelt.
     */
    private static boolean containsRightJoin(TableSource col) {
        boolean hasRightJoin = false;

        // A null or leaf source, with neither filter nor parent, holds no right join. The parent
        // is searched first, and the filter only when the parent had none. A non-right filter
        // sends the search on to its target, which covers the rest of the chain.
        if (col != null && (col.hasFilter() || col.hasParent())) {
            if (col.hasParent()) {
                hasRightJoin |= containsRightJoin(col.getParent());
            }
            if (!hasRightJoin && col.hasFilter()) {
                final Argument filter = col.getFilter();
                if (JoinType.RIGHT == filter.getJoinType()) {
                    hasRightJoin = true;
                }
                else {
                    hasRightJoin = containsRightJoin(filter.getTarget());
                }
            }
        }

        return hasRightJoin;
    }

    /**
     * Wandelt einen <code>RIGHT JOIN</code> in einen <code>LEFT JOIN</code>
     * um und gibt die neue Spalte zurueck.
     */
    private static TableSource rewriteRightJoin(TableSource col) throws Exception {
        // Null and leaf sources come back as the same instance.
        if (col == null || (!col.hasFilter() && !col.hasParent())) {
            return col;
        }

        if (col.hasParent()) {
            final TableSource parent = col.getParent();
            final TableSource newParent = rewriteRightJoin(parent);
            // The comparison is by reference: col is rebuilt only when the recursion returned a
            // new object, so an unchanged subtree keeps its identity.
            if (parent != newParent) {
                col = TableSource.builderOf(col.getSchema(), col
                        .getTable(), col.getName()).setAlias(col.getAlias())
                        .setFilter(col.getFilter()).setParent(newParent)
                        .setNestedQuery(col.getNestedQuery()).setValue(
                                col.getValue()).setAppliedFunction(col.getAppliedFunction())
                        .setCondition(col.getCondition()).build();
            }
        }

        if (col.getFilter() != null) {
            final Argument filter = col.getFilter();
            if (JoinType.RIGHT == filter.getJoinType()) {
                TableSource right = filter.getTarget();
                // A parent under the right-hand target is rewritten before the sides are swapped.
                if (right.hasParent()) {
                    right = rewriteRightJoin(right);
                }
                
                // Seiten tauschen: die rechte Spalte wird zur Basis,
                // die bisherige Spalte wird per LEFT JOIN angehaengt.
                TableSource newLeft;
                // col.getParent() here is already the rewritten parent from above, so the nested
                // left side carries no right join.
                if (col.hasParent()) {
                    newLeft = TableSource.nestedJoinBuilder(col.getParent())
                            							.build();
                }
                else if (col.hasNestedQuery()) {
                    newLeft = TableSource.builder(col.getName()).setNestedQuery(col.getNestedQuery()).setAlias(col.getAlias()).build();
                }
                else if (col.hasValue()) {
                    final NameSpecPair anno = col.getValue();
                    newLeft = TableSource.builder(anno.getName()).setValue(anno).build();
                }
                else {
                    newLeft = TableSource.builderOf(col.getSchema(), col.getTable(), col.getName())
                            .setAlias(col.getAlias()).setFilter(null).setParent(col.getParent())
                            .setNestedQuery(col.getNestedQuery()).setValue(col.getValue())
                            .setAppliedFunction(col.getAppliedFunction()).setCondition(col.getCondition())
                            .build();
                }

                // Condition, USING list and options move unchanged to the new left join; only the
                // join type and the sides change. Example: A with filter RIGHT to B on c comes out
                // as B with filter LEFT to A on c.
                final Argument left = new Argument(JoinType.LEFT, newLeft, filter.getCondition(), filter.getUsing(), filter.getOptions());
                
                // The right-hand target becomes the base, and the new left join replaces any
                // filter it had; after normalizeJoin it has none.
                col = TableSource.builderOf(right.getSchema(), right.getTable(), right.getName())
                    .setAlias(right.getAlias()).setFilter(left).setParent(right.getParent())
                    .setNestedQuery(right.getNestedQuery()).setValue(right.getValue())
                    .setAppliedFunction(right.getAppliedFunction()).setCondition(right.getCondition()).build();
            }
        }

        return col;
    }

}
