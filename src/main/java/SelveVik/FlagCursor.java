/*
 * Extends FlagHolder with setting a flag for a header list and with queries for the flagged and
 * stored states.
 */
package SelveVik;

public interface FlagCursor extends FlagHolder
{
    public void setFlag(ElementList header, boolean flag);
    
    public boolean isFlagged();
    
    public boolean isStored();
}
