package SelveVik;

/**
 * Hooks that can rewrite, allow or hide a query node according to its kind.
 */
public interface RowFilter2
{
    QueryNode2 transform(final QueryNode2 p0, final TableSourceType p1);
    
    boolean isAllowed(final QueryNode2 p0, final TableSourceType p1);
    
    boolean isVisible(final QueryNode2 p0, final TableSourceType p1);
}
