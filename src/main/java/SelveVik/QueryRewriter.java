/*
 * Rewrites a select over a single unfiltered table source into an outer query wrapped around a
 * nested inner query. The condition registered for the Having clause moves to the outer level,
 * with its references remapped through an alias table. buildStatement performs the split on two
 * clones, and rewriteHaving applies the same condition rewrite for callers that supply their own
 * lists. replaceImplicitColumns swaps implicitly queried select items for NULL constants. The
 * collecting and mapping steps use the inherited collectUnnested, buildAliasMap and substitute.
 */
package SelveVik;

import java.util.Hashtable;
import java.util.List;

public class QueryRewriter extends NestedAggregateRewriter {
    public QueryRewriter(ClausePlacer placer) {
        super(placer);
    }

    /**
     * Replaces each node found as a key in the map with its mapped node; the result is cast back,
     * so substitute must return an AbstractUpdateCommand for a command input.
     */
    private static AbstractUpdateCommand rewriteCondition(AbstractUpdateCommand c, Hashtable<NamedTypeBase, NamedTypeBase> map) {
        return (AbstractUpdateCommand) substitute(c, map);
    }

    /**
     * The first pass counts items whose column carries the implicit_item extra; the list is
     * changed only when at least one item is explicit, so an empty or all-implicit list returns
     * untouched.
     */
    protected static void replaceImplicitColumns(CloneableList<NamedTypeBase> selList, SchemaSource metaData)
            throws Exception {
        // Make sure we need to bother evaluating anything.
        int count = 0;
        for (int i = 0; i < selList.size(); i++) {
            final ExpressionHolder si = selList.get(i).getScope();
            if (si != null) {
                final ColumnDescriptor ci = si.getExpression();
                if (ci != null && ci.getExtra("implicit_item") != null) {
                    ++count;
                }
            }
        }
        // Every column was implicitly queried; leave the list as it is.
        if (count == selList.size()) {
            return;
        }
        PacketVisitor v = ExecModel.getTracer(metaData);
        for (int i = 0; i < selList.size(); i++) {
            NamedTypeBase e = selList.get(i);
            final ExpressionHolder si = e.getScope();
            if (si != null) {
                final ColumnDescriptor ci = si.getExpression();
                if (ci != null && ci.getExtra("implicit_item") != null) {
                    // Implicitly queried
                    NamedTypeBase vv =
                            new ExpressionWrapper(e.getNamespace(), new NamedValueRef(TypedValue.nullValue()), true);
                    // The replacement keeps the original namespace and scope, so the column stays
                    // under its name while its value becomes NULL.
                    vv.setScope(si);
                    // Make the replacement
                    selList.removeAt(i);
                    // Inserting at the index just removed keeps the list length and order, so the
                    // loop index stays valid.
                    selList.add(i, vv);
                    // Notify the user of this.
                    v.visitTextNode("Implicitly queried column replaced with NULL constant.", OutputCategory.WARNING);
                }
            }
        }
    }

    public static AbstractUpdateCommand rewriteHaving(SchemaSource metaData, ClausePlacer placer,
                                          AbstractUpdateCommand havingClause, TableSource rtbs1,
                                          CloneableList<NamedTypeBase> selList, CloneableList<NamedTypeBase> colsToInsert,
                                          Hashtable<String, String> selectedAliases,
                                          CloneableList<NamedTypeBase> selectedAggregates) throws Exception {
        // There is no having clause?
        if (havingClause == null) {
            // A null condition gives null, telling the caller there is nothing to rewrite.
            return null;
        }
        List treeH = placer.getClause(QueryClauseType.Having);
        CloneableList<NamedTypeBase> havingCond = new CloneableList<>();
        // The unnested parts of the condition, gathered against the Having clause tree, decide
        // which references the alias map must cover.
        collectUnnested(havingClause, treeH, havingCond, placer, true);
        Hashtable<NamedTypeBase, NamedTypeBase> aliasMap =
                buildAliasMap(metaData, placer, havingCond, rtbs1, selList, colsToInsert, selectedAliases,
                        selectedAggregates);
        return rewriteCondition(havingClause, aliasMap);
    }

    @Override
    protected BoundedRowSet buildStatement(ClausePlacer placer, SchemaSource metaData) throws Exception {
        ResultNode tree = placer.getQuery();
        // Only a select with exactly one table source and no filter on it is rewritten; anything
        // else returns null so the caller keeps the query as it is.
        if (!(tree instanceof SelectQuery)) {
            return null;
        }
        SelectQuery selectQuery = (SelectQuery) tree;
        CloneableList<TableSource> rtb = selectQuery.getFromItems();
        // More than one subquery referenced, or the start condition of the
        // subquery is not nil.
        if (rtb == null || rtb.size() != 1 || rtb.get(0).hasFilter()) {
            return null;
        }
        // Make outer query
        selectQuery = (SelectQuery) selectQuery.clone();
        // The first clone serves as the inner query and a clone of it as the outer one.
        SelectQuery result = (SelectQuery) selectQuery.clone();
        // The outer query drops its fallback, root and from items here; its root is set to the
        // wrapped inner query further down.
        result.attachFallback(null);
        result.setRoot(null);
        result.setTableSourcesFlag(new CloneableList<>(), selectQuery.isCached());
        result.setFromItems(new CloneableList<>());
        // Limit
        selectQuery.setLimit(null);
        // Offset
        selectQuery.setOffset(null);
        // Columns
        selectQuery.setRows(new CloneableList<>());
        // Having
        selectQuery.setStartCondition(null);
        // Remember the old expression list of the inner query.
        @SuppressWarnings("unchecked") CloneableList<NamedTypeBase> entries =
                selectQuery.createEntries();
        // Create the expression list of the outer query (without aliases).
        CloneableList<NamedTypeBase> flatEntries = new CloneableList<>();
        for (NamedTypeBase e : entries) {
            // Each outer column is a plain reference to the inner entry's namespace, used as both
            // name and alias.
            flatEntries.add(new NamedColumn(e.getNamespace(), e.getNamespace()));
        }
        result.attachEntries(flatEntries);
        // Create the alias table.
        AbstractUpdateCommand fallbackFn = result.getStartCondition();
        List treeH = placer.getClause(QueryClauseType.Having);
        CloneableList<NamedTypeBase> havingCond = new CloneableList<>();
        // The outer start condition is read here before being cleared at the end, and its unnested
        // parts feed the alias map.
        collectUnnested(fallbackFn, treeH, havingCond, placer, true);
        String origName = rtb.get(0).getAlias();
        TableSource rtbs1 =
                TableSource.builder(rtb.get(0).getName()).setNestedQuery(selectQuery).setAlias(origName).build();
        result.setRoot(rtbs1);
        Hashtable<NamedTypeBase, NamedTypeBase> aliasMap =
                buildAliasMap(metaData, placer, havingCond, rtbs1, flatEntries, entries, null,
                        new CloneableList<>());
        // Create fixed inner query's expression list.
        selectQuery.attachEntries(entries);
        // Rewrite the outer query's having.
        result.attachFallback(rewriteCondition(fallbackFn, aliasMap));
        // The condition's content has moved into the rewritten fallback, so the start condition is
        // cleared.
        result.setStartCondition(null);
        // Look for implicitly queried columns.
        replaceImplicitColumns(entries, metaData);
        return result;
    }
}
