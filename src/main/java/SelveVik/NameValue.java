/*
 * Holds a name and a value, both empty strings by default, with a getter for each.
 */
package SelveVik;

public class NameValue extends EntryBase
{
    private String name = "";
    private String value = "";

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }
}
