package SelveVik;

import java.util.List;

/**
 * Mocks a query whose select list holds calls the provider cannot complete: the calls are left to
 * an outer query, and a nested copy of the query selects, in their place, the columns and
 * subexpressions each call needs (as a subclass expands them).
 */
public abstract class NestedQueryRewriter extends AbstractStatementMocker {

    /**
     * The alias of the nested query; by default that of the query's table, so the column
     * references of the outer select list still resolve.
     */
    private final String alias;

    public NestedQueryRewriter(ClausePlacer context) {
        this(context, null);
    }

    public NestedQueryRewriter(ClausePlacer context, String alias) {
        super(context);
        this.alias = alias;
    }

    /**
     * Whether the call can be computed over the nested query's columns.
     */
    protected abstract boolean isExpandable(ClausePlacer context, FunctionCallExpr function) throws Exception;

    /**
     * The columns and subexpressions of the call that the nested query selects.
     */
    protected abstract CloneableList<NamedTypeBase> expandColumns(ClausePlacer context, TableSource domain, FunctionCallExpr function) throws Exception;

    /**
     * The mocked statement: a NameFilterScope whose column set lists what the nested query selects
     * for the expanded calls; null when the select list cannot be split.
     */
    public BoundedRowSet analyze(SchemaSource source) throws Exception {
        return getStatement(source);
    }

    @Override
    protected BoundedRowSet buildStatement(ClausePlacer context, SchemaSource source) throws Exception {
        List<Object> items = context.getClause(QueryClauseType.SelectListItem);
        if (items == null || items.isEmpty())
            return null;
        if (!(context.getQuery() instanceof SelectQuery) || context.getQuery() instanceof CompositeSelect)
            return null;
        SelectQuery query = (SelectQuery) context.getQuery();
        TableSource domain = query.getRoot();
        if (domain == null)
            return null;

        CloneableList<NamedTypeBase> innerList = new CloneableList<NamedTypeBase>();
        CloneableList<NamedTypeBase> outerList = new CloneableList<NamedTypeBase>();
        CloneableList<NamedTypeBase> expanded = new CloneableList<NamedTypeBase>();
        for (NamedTypeBase item : query.createEntries()) {
            if (!holdsAny(item, items)) {
                // kept whole in the nested query
                innerList.add((NamedTypeBase) item.clone());
                outerList.add(item);
                continue;
            }
            if (!(item instanceof FunctionCallExpr) || !isExpandable(context, (FunctionCallExpr) item))
                return null;
            CloneableList<NamedTypeBase> columns = expandColumns(context, domain, (FunctionCallExpr) item);
            if (columns == null)
                return null;
            for (NamedTypeBase column : columns) {
                if (!innerList.contains(column))
                    innerList.add(column);
                if (!expanded.contains(column))
                    expanded.add(column);
            }
            outerList.add(item);
        }
        if (expanded.isEmpty())
            return null;

        SelectQuery inner = new NameFilterScope((SelectQuery) query.clone(), true, NameFilterScope.ScopeMode.Full);
        inner.attachEntries(innerList);
        String nestedAlias = alias != null ? alias
                : domain.getAlias() != null ? domain.getAlias() : domain.getName();
        SelectQuery outer = withFilter(inner, nestedAlias, null, outerList);
        NameFilterScope result = new NameFilterScope(outer, false, NameFilterScope.ScopeMode.None);
        result.getColumnSet().addAll(expanded);
        return result;
    }

    private static boolean holdsAny(NamedTypeBase item, List<Object> items) {
        for (Object o : items) {
            if (item == o || ClausePlacer.nestingOf(item, o) != ClausePlacer.NestingKind.NotNested)
                return true;
        }
        return false;
    }
}
