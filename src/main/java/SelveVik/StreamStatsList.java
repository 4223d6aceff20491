/*
 * Typed view over the inherited items list that casts each entry to StreamStats; get and getItem
 * return the same element.
 */
package SelveVik;

class StreamStatsList extends ValueList
{
    public StreamStats getItem(int index)
    {
        return (StreamStats)items.get(index);
    }

    public StreamStats get(int index) { return getItem(index); }
}
