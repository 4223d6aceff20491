package SelveVik;

/**
 * Rebuilds and filters {@link TableSource} nodes by their {@link TableSourceType}.
 */
public final class JoinFilter implements TableSourceFilter
{
    private boolean nestedJoinSuppressed = false;
    
    /**
     * Construct a new instance.
     * @param nestedJoinSuppressed if true, a nested join with an alias is not allowed but visible.
     */
    public JoinFilter(boolean nestedJoinSuppressed)
    {
        this.nestedJoinSuppressed = nestedJoinSuppressed;
    }

    @Override
    public TableSource transform(TableSource node, TableSourceType nodeKind)
    {
        if(TableSourceType.SimpleTable == nodeKind)
            return TableSource.builderOf(node.getSchema(), node.getTable(), node.getName()).setAlias(node.getAlias()).build();
        else if(TableSourceType.NestedJoin == nodeKind)
            return TableSource.nestedJoinBuilder(node.getParent()).setAlias(node.getAlias()).build();
        else if(TableSourceType.NestedQuery == nodeKind)
            return TableSource.nestedQueryBuilder(node.getNestedQuery()).setAlias(node.getAlias()).build();
        else if(TableSourceType.JoinPart == nodeKind)
            return TableSource.builderOf(node.getSchema(), node.getTable(), node.getName()).setAlias(node.getAlias()).build();
        // This check is a plain if, but since every earlier branch returns, the effect is the same
        // as else-if.
        if(TableSourceType.TVF == nodeKind)
            return TableSource.builderOf(node.getSchema(), node.getTable(), node.getName()).setValue(node.getValue()).setAlias(node.getAlias()).build();

        return TableSource.builder(node.getName()).setAlias(node.getAlias()).build();
    }

    @Override
    public boolean isAllowed(TableSource node, TableSourceType nodeKind)
    {
        // A suppressed nested join with an alias is rejected here, but isVisible still reports it
        // as visible.
        if(TableSourceType.NestedJoin == nodeKind && nestedJoinSuppressed && hasText(node.getAlias()))
            return false;
        
        if(nodeKind == TableSourceType.Pivot)
            return false;

        // A node carrying a value needs an alias distinct from its name to be allowed.
        if(node.hasValue() && !node.hasAliasDifferentFromName())
            return false;
        
        return true;
    }
    
    @Override
    public boolean isVisible(TableSource node, TableSourceType nodeKind)
    {
        if(TableSourceType.NestedJoin == nodeKind && nestedJoinSuppressed && hasText(node.getAlias()))
            return true;
        
        return false;
    }

    /**
     * Checks if the specified string has text.
     * @param text the input text to check. Allow <code>null</code>.
     * @return <code>true</code> if the specified string is not empty; otherwise <code>false</code>.
     */
    private static boolean hasText(String text)
    {
        return !StringUtil.isEmpty(text);
    }
}
