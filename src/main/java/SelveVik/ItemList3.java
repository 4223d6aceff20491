package SelveVik;

public class ItemList3 extends ColumnCollection
{
    public ItemList3(Catalog2[] items)
    {
        super(items);
    }

    public ItemList3()
    {
        this(new Catalog2[0]);
    }

    /**
     * Casts the stored row; a non-Catalog2 row would throw ClassCastException.
     */
    public Catalog2 getItem(int msgId6ToRemove)
    throws CodedException2
    {
        return (Catalog2) get(msgId6ToRemove);
    }

    // The rows as a typed array, under the name most callers use.
    @Override
    public Catalog2[] toArray() {
        return rows.toArray(new Catalog2[rows.size()]);
    }

    public Catalog2[] buildIndex()
    throws Exception
    {
        return rows.toArray(new Catalog2[rows.size()]);
    }

    /**
     * Case-insensitive by catalog name; returns the first match or -1. Rows that throw are
     * skipped.
     */
    public int indexOfName(String name)
    {
        for (int i = 0, cnt = size(); i < cnt; i++)
        {
            try
            {
                if (StringUtil.equalsIgnoreCase2(name,
                    getItem(i).getName()))
                {
                    return i;
                }
            }
            catch (Exception ex)
            {
                // ignore.
            }
        }

        return -1;
    }

    /**
     * Null sorts before any item; two nulls compare equal.
     */
    public int compareItems(Catalog2 item1, Catalog2 item2)
    {
        if (item1 != null)
        {
            if (item2 != null)
            {
                return compareKeys(
                        item1.getName(),
                        item2.getName());
            }

            return 1;
        }
        else
        {
            if (item2 != null)
            {
                return -1;
            }
        }

        return 0;
    }

    protected String itemName(Catalog2 item1)
    {
        return item1.getName();
    }

    /**
     * Only the "CatalogName" variant (any case) yields a key; others give "".
     */
    protected String itemCatalogName(Catalog2 item1, String name)
    {
        if (StringUtil.equalsIgnoreCase2("CatalogName", name))
        {
            return item1.getName();
        }
        return "";
    }

    @Override
    protected String getKeyVariant(Object object1, String variantName)
    {
        return itemCatalogName((Catalog2) object1, variantName);
    }

    @Override
    protected String getKey(Object object1)
    {
        return itemName((Catalog2) object1);
    }

    @Override
    public int compare(Object object1, Object object2)
    {
        return compareItems((Catalog2) object1, (Catalog2) object2);
    }
}
