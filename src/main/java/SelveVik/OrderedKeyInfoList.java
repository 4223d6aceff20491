/*
 * A ColumnCollection of PrimaryKeyInfo whose comparison reports every pair equal and whose key
 * lookup returns null; buildIndex copies the rows into a typed array.
 */
package SelveVik;

public class OrderedKeyInfoList extends ColumnCollection {
    public OrderedKeyInfoList() {
        super(new PrimaryKeyInfo[] {});
    }

    public PrimaryKeyInfo[] buildIndex() {
        return rows.toArray(new PrimaryKeyInfo[rows.size()]);
    }

    public int compareKeyInfo(PrimaryKeyInfo A, PrimaryKeyInfo B) {
        return 0;
    }

    protected String nameOf(PrimaryKeyInfo b) {
        return null;
    }

    @Override
    protected String getKey(Object value) {
        return nameOf((PrimaryKeyInfo) value);
    }

    @Override
    public int compare(Object a, Object b) {
        return compareKeyInfo((PrimaryKeyInfo) a, (PrimaryKeyInfo)b);
    }
}
