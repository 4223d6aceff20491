/*
 * Holds CatalogEntry rows in a ColumnCollection and adds typed access to them, a case-insensitive
 * lookup by name, and name-based keys and ordering. The base class reaches the three overrides at
 * the end, which cast each Object to CatalogEntry, so only CatalogEntry rows may be stored.
 */
package SelveVik;

public class CatalogEntryList extends ColumnCollection
{
    public CatalogEntryList(CatalogEntry[] items)
    {
        super(items);
    }

    public CatalogEntryList()
    {
        this(new CatalogEntry[0]);
    }

    /**
     * Casts the stored row; a non-CatalogEntry row would throw ClassCastException.
     */
    public CatalogEntry getItem(int msgId6ToRemove)
    throws CodedException2
    {
        return (CatalogEntry) get(msgId6ToRemove);
    }

    // The rows as a typed array, under the name most callers use.
    @Override
    public CatalogEntry[] toArray() {
        return rows.toArray(new CatalogEntry[rows.size()]);
    }

    /**
     * Builds the same typed copy of the rows as toArray, in stored order, but is declared to throw
     * Exception.
     */
    public CatalogEntry[] buildIndex()
    throws Exception
    {
        return rows.toArray(new CatalogEntry[rows.size()]);
    }

    /**
     * Scans from the front and returns the first row whose name equals the given one, ignoring
     * case, or -1 when none does or the list is empty; a row that throws while being read is
     * skipped.
     */
    public int indexOfName(String name)
    {
        for (int i = 0, cnt = size(); i < cnt; i++)
        {
            try
            {
                if (StringUtil.equalsIgnoreCase(name,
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
     * A null item sorts before a non-null one and two nulls compare equal; otherwise the order is
     * whatever compareKeys gives for the two names.
     */
    public int compareItems(CatalogEntry item1, CatalogEntry item2)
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

    protected String itemName(CatalogEntry item1)
    {
        return item1.getName();
    }

    /**
     * Only the variant name "CatalogName", in any case, yields the entry's name; any other variant
     * yields an empty string.
     */
    protected String itemCatalogName(CatalogEntry item1, String name)
    {
        if (StringUtil.equalsIgnoreCase("CatalogName", name))
        {
            return item1.getName();
        }
        return "";
    }

    @Override
    protected String getKeyVariant(Object object1, String variantName)
    {
        return itemCatalogName((CatalogEntry) object1, variantName);
    }

    @Override
    protected String getKey(Object object1)
    {
        return itemName((CatalogEntry) object1);
    }

    @Override
    public int compare(Object object1, Object object2)
    {
        return compareItems((CatalogEntry) object1, (CatalogEntry) object2);
    }
}
