/*
 * Holds a name, an alias and a label. The no-argument constructor sets all three to empty strings,
 * and clone delegates to the base class.
 */
package SelveVik;

public class NameTriple extends BaseObject
{
    public NameTriple()
    {
        this.name = "";
        this.alias = "";
        this.label = "";
    }

    public NameTriple(String name, String alias, String label)
    {
        this.name = name;
        this.alias = alias;
        this.label = label;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    private String name;
    private String alias;
    private String label;
}
