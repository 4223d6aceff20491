package SelveVik;

public interface FlagCursor extends FlagHolder
{
    public void setFlag(HeaderField header, boolean flag);
    
    public boolean isFlagged();
    
    public boolean isStored();
}
