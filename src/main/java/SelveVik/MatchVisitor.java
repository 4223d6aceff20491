package SelveVik;

/**
 * Checks a query shape for a table that SchemaTypeUtils.isXBaseTable accepts. It permits only
 * named-column select items, and no conditions, limits, offsets, grouping, having, ordering or
 * unions.
 */
class MatchVisitor extends CacheEligibilityChecker
{
    RequestContext inner;
    private boolean modified;
    private boolean active = true;

    MatchVisitor(RequestContext context)
    {
        this.inner = context;
    }

    @Override
    public RequestContext visitTableRef(StatementHandle node)
        throws Exception
    {
        // The parent walk fills the modified and active flags through the check callbacks, so they
        // are read only after it returns.
        RequestContext check = super.visitTableRef(node);
        return new MergedResult(this.inner, check, this.modified, this.active);
    }

    @Override
    protected boolean checkSelectItem(NamedTypeBase item, ResultReader reader)
    {
        return item instanceof NamedColumn;
    }

    @Override
    protected boolean checkTable(TableSource tableNode)
    {
        // Any table check, matching or not, clears active. modified becomes true only on a match
        // and is never reset.
        this.active = false;
        boolean match = tableNode != null && SchemaTypeUtils.isXBaseTable(tableNode.getSchema(), tableNode.getTable(), tableNode.getName());
        if (match)
        {
            this.modified = true;
        }
        return match;
    }

    @Override
    protected boolean checkCondition(AbstractNode condition, ResultReader reader)
    {
        return false;
    }

    @Override
    protected boolean checkLimit(AbstractNode limit)
    {
        return false;
    }

    @Override
    protected boolean checkOffset(AbstractNode offset)
    {
        return false;
    }

    @Override
    protected boolean checkGrouping(AbstractNode grouping, ResultReader reader)
    {
        return false;
    }

    @Override
    protected boolean checkHaving(AbstractUpdateCommand having, ResultReader reader)
    {
        return false;
    }

    @Override
    protected boolean checkJoin(Argument joinArg, ResultReader reader)
    {
        // Joined tables still update the flags, but any join makes the query ineligible.
        checkTable(joinArg.getTarget());
        return false;
    }

    @Override
    protected boolean checkOrderBy(ResultColumn orderItem, ResultReader reader)
    {
        return false;
    }

    @Override
    protected boolean checkUnion(CompositeSelect unionNode)
    {
        return false;
    }
}
