/*
 * An immutable pair of two strings, each set once by the constructor.
 */
package SelveVik;

class PathPrefixMapping
{
    public final String first;
    public final String second;
 
    public PathPrefixMapping(String first, String second)
    {
        this.first = first;
        this.second = second;
    }
}
