/*
 * Gives typed access to a ValueList whose items are TempFileBuffer objects.
 */
package SelveVik;

class TempFileBufferList 
        extends ValueList
{
    public TempFileBuffer getItem(int index)
    {
        return (TempFileBuffer)this.items.get(index);
    }
}
