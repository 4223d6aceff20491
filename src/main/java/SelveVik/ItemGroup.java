/*
 * A mutable holder pairing a name with a list of DataModelItem objects and an error text; setItems
 * stores the caller's list itself, so changes made through either reference are seen by both.
 */
package SelveVik;

import java.util.List;

class ItemGroup
{
    private String name;
    private List<DataModelItem> items;
    private String error;

    public List<DataModelItem> getItems()
    {
        return items;
    }

    public void setItems(List<DataModelItem> items)
    {
        this.items = items;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Why the items could not be loaded; null when they were.
     */
    public String getError()
    {
        return error;
    }

    public void setError(String error)
    {
        this.error = error;
    }
}
