package SelveVik;

/**
 * Immutable pair of two strings.
 */
class StringPair5
{
    public final String first;
    public final String second;
 
    public StringPair5(String first, String second)
    {
        this.first = first;
        this.second = second;
    }
}
