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
    public void visit(ResultNode node, SchemaLookup source, QueryContext3 alias) throws Exception {
        // Only requests are rewritten; unions are handled by recursing into both sides.
        if (!(node instanceof BoundedRowSet)) {
            return;
        }

        if (node instanceof CompositeSelect) {
            visit(((CompositeSelect) node).getLeftSource(), source, alias);
            visit(((CompositeSelect) node).getRightSource(), source, alias);
            return;
        }

        final SelectQuery stmt = (SelectQuery) node;
        
        // Erst die Spalten der Abfrage besuchen, dann die Joins
        // im "from" Block umschreiben.
        new ResultNodeWalker(this, errors, source, alias).walkColumns(stmt);

        final CloneableList<QueryNode2> from = stmt.getFromItems();
        boolean changed = false;
        // Only entries that contain a right join are rebuilt; others keep their identity.
        for (int i = 0; i < from.size(); i++) {
            QueryNode2 col = (QueryNode2) from.get(i);
            if (containsRightJoin(col)) {
                changed = true;
                col = normalizeJoin(col);
                col = rewriteRightJoin(col);
                from.set(i, col);
            }
        }
        // The list is written back only after a change, so unchanged statements are left
        // untouched.
        if (changed) {
            stmt.setFromItems(from);
        }
    }
    
    /**
     * Loest die Filter-Kette der uebergebenen Spalte in verschachtelte Joins auf.
     */
    private static QueryNode2 normalizeJoin(QueryNode2 col) throws Exception {
        if (col == null || col.getFilter() == null) {
            return col;
        }

        QueryNode2 result;
        if (col.hasParent()) {
            result = col.getParent();
        }
        else if (col.hasNestedQuery()) {
            result = QueryNode2.nestedQueryBuilder(col.getNestedQuery())
            										.setAlias(col.getAlias()).build();
        }
        else {
            result = QueryNode2.builderOf(col.getSchema(), col.getTable(),
                    col.getName()).setAlias(col.getAlias()).build();
        }

        Argument filter = col.getFilter();
        while (filter != null) {
            final QueryNode2 right = filter.getTarget();
            // Die rechte Spalte ohne eigenen Filter neu aufbauen.
            QueryNode2 rightLeftless = QueryNode2.builderOf(right.getSchema(), right
                       .getTable(), right.getName()).setAlias(right.getAlias())
                    .setFilter(null).setParent(right.getParent())
                    .setNestedQuery(right.getNestedQuery()).setValue(
                            right.getValue()).setOrder(right.getOrder())
                    .setCondition(right.getCondition()).build();

            if (result.hasFilter()) {
                result = QueryNode2.nestedJoinBuilder(result).build();
            }
            result = ConditionUtils.addJoin(result, rightLeftless,
                                  filter.getJoinType(), filter.getOptions(), filter.getUsing(),
                                  filter.getCondition());

            filter = right.getFilter();
        }

        return result;
    }
    
    /**
     * Prueft, ob die Spalte oder ihre Filter-Kette einen <code>RIGHT JOIN</code> enthaelt.
     */
    private static boolean containsRightJoin(QueryNode2 col) {
        boolean hasRightJoin = false;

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
    private static QueryNode2 rewriteRightJoin(QueryNode2 col) throws Exception {
        if (col == null || (!col.hasFilter() && !col.hasParent())) {
            return col;
        }

        if (col.hasParent()) {
            final QueryNode2 parent = col.getParent();
            final QueryNode2 newParent = rewriteRightJoin(parent);
            // The column is rebuilt only when the parent actually changed, so untouched columns
            // keep their identity.
            if (parent != newParent) {
                col = QueryNode2.builderOf(col.getSchema(), col
                        .getTable(), col.getName()).setAlias(col.getAlias())
                        .setFilter(col.getFilter()).setParent(newParent)
                        .setNestedQuery(col.getNestedQuery()).setValue(
                                col.getValue()).setOrder(col.getOrder())
                        .setCondition(col.getCondition()).build();
            }
        }

        if (col.getFilter() != null) {
            final Argument filter = col.getFilter();
            if (JoinType.RIGHT == filter.getJoinType()) {
                QueryNode2 right = filter.getTarget();
                // A right side with its own parent may hold further right joins and is rewritten
                // before the swap.
                if (right.hasParent()) {
                    right = rewriteRightJoin(right);
                }
                
                // Seiten tauschen: die rechte Spalte wird zur Basis,
                // die bisherige Spalte wird per LEFT JOIN angehaengt.
                QueryNode2 newLeft;
                if (col.hasParent()) {
                    newLeft = QueryNode2.nestedJoinBuilder(col.getParent())
                            							.build();
                }
                else if (col.hasNestedQuery()) {
                    newLeft = QueryNode2.builder(col.getName()).setNestedQuery(col.getNestedQuery()).setAlias(col.getAlias()).build();
                }
                else if (col.hasValue()) {
                    final NameSpecPair anno = col.getValue();
                    newLeft = QueryNode2.builder(anno.getName()).setValue(anno).build();
                }
                else {
                    newLeft = QueryNode2.builderOf(col.getSchema(), col.getTable(), col.getName())
                            .setAlias(col.getAlias()).setFilter(null).setParent(col.getParent())
                            .setNestedQuery(col.getNestedQuery()).setValue(col.getValue())
                            .setOrder(col.getOrder()).setCondition(col.getCondition())
                            .build();
                }

                // The old left side becomes the target of the new left join.
                final Argument left = new Argument(JoinType.LEFT, newLeft, filter.getCondition(), filter.getUsing(), filter.getOptions());
                
                col = QueryNode2.builderOf(right.getSchema(), right.getTable(), right.getName())
                    .setAlias(right.getAlias()).setFilter(left).setParent(right.getParent())
                    .setNestedQuery(right.getNestedQuery()).setValue(right.getValue())
                    .setOrder(right.getOrder()).setCondition(right.getCondition()).build();
            }
        }

        return col;
    }

}
