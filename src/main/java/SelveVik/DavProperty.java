/*
 * Holds a property's namespace, value, depth, prefix, type and name as mutable string fields plus
 * an int depth, and can be copied through the base class's clone.
 */
package SelveVik;

public class DavProperty extends CloneableBase
{
    public DavProperty() 
    {
        // The defaults are the "DAV:" namespace, depth 0 and empty strings for every other field.
        this("DAV:","",0,"","","");
    }
    
    public DavProperty(String namespace, 
                       String value,
                       int    depth, 
                       String prefix,
                       String type,
                       String name) 
    {
        super();

        this.namespace = namespace;
        this.value = value;
        this.depth = depth;
        this.prefix = prefix;
        this.type = type;
        this.name = name;
    }

    public void setValue(String name) 
    {
        this.name = name;
    }

    public void setName(String value) 
    {
        this.value = value;
    }

    public void setNamespace(String namespace) 
    {
        this.namespace = namespace;
    }

    public void setPrefix(String prefix) 
    {
        this.prefix = prefix;
    }

    public void setType(String type) 
    {
        this.type = type;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Copying is delegated entirely to CloneableBase, so the fields are copied however that
        // class copies them.
        return super.clone();
    }

    /* -- Members -- */
    private String value;
    /**
     * There is no setter for depth, so it keeps the value given to the constructor.
     */
    private int    depth;    
    private String prefix;
    private String type;
    private String namespace;
    private String name;        
}
