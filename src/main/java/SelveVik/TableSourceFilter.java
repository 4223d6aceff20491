/*
 * Lets a caller rewrite a table source and decide whether it is allowed or visible for a given
 * type.
 */
package SelveVik;

public interface TableSourceFilter
{
    TableSource transform(final TableSource p0, final TableSourceType p1);
    
    boolean isAllowed(final TableSource p0, final TableSourceType p1);
    
    boolean isVisible(final TableSource p0, final TableSourceType p1);
}
