package SelveVik;

/**
 * Wraps a SELECT in a nested query that carries the OFFSET, and pushes the LIMIT down only when no
 * offset clause is already placed.
 */
public class LimitPushdown extends OrderByPushdown
{
    public LimitPushdown(ClausePlacer context)
    {
        super(context);
    }

    /**
     * Reports true when the call or any nested call is an aggregate.
     */
    private static boolean containsAggregate(FunctionCallExpr call)
    {
        if (SqlTypes.isAggregateName(call.getFunctionName()))
        {
            return true;
        }

        for (AbstractNode arg : call.getArguments())
        {
            if (arg instanceof FunctionCallExpr && containsAggregate((FunctionCallExpr)arg))
            {
                return true;
            }
        }

        return false;
    }

    private static boolean noAggregates(CloneableList<NamedTypeBase> exps)
    {
        for (NamedTypeBase exp : exps)
        {
            if (exp instanceof FunctionCallExpr && containsAggregate((FunctionCallExpr)exp))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Always disabled.
     */
    public boolean isEnabled()
    {
        return false;
    }

    protected BoundedRowSet buildStatement(ClausePlacer context, SchemaSource reader) throws Exception
    {
        ResultNode query = context.getQuery();
        if (!(query instanceof SelectQuery))
        {
            return null;
        }

        SelectQuery clone = (SelectQuery)context.getQuery().clone();

        AbstractNode limit = clone.getLimit();
        AbstractNode offset = clone.getOffset();

        // The limit stays inside the clone only when a limit exists and no offset clause is
        // already placed.
        boolean limitPushed = limit != null && context.getClause(QueryClauseType.Offset) == null;

        clone.setOffset((AbstractNode)null);

        if (!limitPushed)
        {
            // Without a LIMIT, a vertically sliced source lets the OFFSET
            // be registered with the parent scope.

            clone.setLimit((AbstractNode)null);

            Object limMode = context.getCondition((Copyable)query.getRoot());
            boolean limAllowed = (limMode instanceof SlicingMode)
                ? ((SlicingMode)limMode).isVertical()
                : false;

            // Registering the offset needs a vertically sliced, writable source with no limit,
            // added columns, rows, fallback, start condition or aggregates.
            limAllowed = limAllowed && !clone.isReadOnly()
                && limit == null && (clone.newColumns() == null || clone.newColumns().size() == 0)
                && (clone.getRows() == null || clone.getRows().size() == 0)
                && clone.getFallback() == null
                && clone.getStartCondition() == null
                && noAggregates(clone.createEntries());

            if (limAllowed)
            {
                clone = new NameFilterScope(clone, true, NameFilterScope.ScopeMode.Immediate);
                // The offset must be non-null here for clone to succeed.
                reader.setLimit(clone.getRoot(), (AbstractNode)offset.clone());
            }
        }

        SelectQuery l_result = withFilter(clone, uniqueAlias("NESTED_QUERY_mq1234567890"), offset);

        if (!limitPushed)
        {
            // A limit not pushed down is reapplied on the outer query.
            l_result.setLimit(limit);
        }

        return l_result;
    }
}
