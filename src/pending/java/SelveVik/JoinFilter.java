package SelveVik;

/**
 * Rebuilds and filters {@link DomainName} nodes by their {@link NodeKind}.
 */
public final class JoinFilter implements FilterRules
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
    public DomainName transform(DomainName node, NodeKind nodeKind)
    {
        if(NodeKind.SimpleTable == nodeKind)
            return DomainName.builderOf(node.getSchema(), node.getTable(), node.getName()).setAlias(node.getAlias()).build();
        else if(NodeKind.NestedJoin == nodeKind)
            return DomainName.nestedJoinBuilder(node.getParent()).setAlias(node.getAlias()).build();
        else if(NodeKind.NestedQuery == nodeKind)
            return DomainName.nestedQueryBuilder(node.getNestedQuery()).setAlias(node.getAlias()).build();
        else if(NodeKind.JoinPart == nodeKind)
            return DomainName.builderOf(node.getSchema(), node.getTable(), node.getName()).setAlias(node.getAlias()).build();
        // This check is a plain if, but since every earlier branch returns, the effect is the same
        // as else-if.
        if(NodeKind.TVF == nodeKind)
            return DomainName.builderOf(node.getSchema(), node.getTable(), node.getName()).setValue(node.getValue()).setAlias(node.getAlias()).build();

        return DomainName.builder(node.getName()).setAlias(node.getAlias()).build();
    }

    @Override
    public boolean isAllowed(DomainName node, NodeKind nodeKind)
    {
        // A suppressed nested join with an alias is rejected here, but isVisible still reports it
        // as visible.
        if(NodeKind.NestedJoin == nodeKind && nestedJoinSuppressed && hasText(node.getAlias()))
            return false;
        
        if(nodeKind == NodeKind.Pivot)
            return false;

        // A node carrying a value needs an alias distinct from its name to be allowed.
        if(node.hasValue() && !node.hasAliasDifferentFromName())
            return false;
        
        return true;
    }
    
    @Override
    public boolean isVisible(DomainName node, NodeKind nodeKind)
    {
        if(NodeKind.NestedJoin == nodeKind && nestedJoinSuppressed && hasText(node.getAlias()))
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
        return !ParserUtil.isEmpty(text);
    }
}
