/*
 * Wraps a ColumnCollection over ForeignKeyInfo items that starts from an empty array. As written,
 * compare always reports two items equal and getKey always yields null. buildIndex copies the
 * current rows into a new ForeignKeyInfo array.
 */
package SelveVik;

/// Comparator used with ColumnCollection for ForeignKeyInfo items.
public class ForeignKeyComparator extends ColumnCollection
{
    public ForeignKeyComparator()
    {
        super(new ForeignKeyInfo[0]);
    }

    protected String getKey(Object item)
    {
        return describe((ForeignKeyInfo) item);
    }

    public int compare(Object x, Object y)
    {
        return compareItems((ForeignKeyInfo) x, (ForeignKeyInfo) y);
    }

    public ForeignKeyInfo[] buildIndex()
    {
        return rows.toArray(new ForeignKeyInfo[rows.size()]);
    }

    /// Compares two items; always returns 0.
    public int compareItems(ForeignKeyInfo item1, ForeignKeyInfo item2)
    {
    	return 0;
    }

    protected String describe(ForeignKeyInfo item)
    {
    	return null;
    }
}
