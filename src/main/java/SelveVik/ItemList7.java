package SelveVik;

class ItemList7 
        extends ValueList
{
    public TempFileBuffer getItem(int index)
    {
        return (TempFileBuffer)this.items.get(index);
    }
}
