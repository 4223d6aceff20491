package SelveVik;

/**
 * List of index descriptions, one row an indexed column, keyed by index name and ordered as
 * DatabaseMetaData.getIndexInfo orders them: unique indexes first, then by type, index name and
 * position of the column in the index.
 */
public class ColumnComparator extends ColumnCollection {
    public ColumnComparator() {
        super(new ColumnInfo[0]);
    }

    // The rows as a typed array, under the name most callers use.
    @Override
    public ColumnInfo[] toArray() {
        return buildIndex();
    }

    public ColumnInfo[] buildIndex() {
        return this.rows.toArray(new ColumnInfo[this.rows.size()]);
    }

    @Override
    protected String getKey(Object item) {
        return ((ColumnInfo) item).getIndexName();
    }

    @Override
    protected String getKeyVariant(Object item, String part) {
        ColumnInfo info = (ColumnInfo) item;
        if ("CatalogName".equalsIgnoreCase(part))
            return info.getCatalog();
        if ("SchemaName".equalsIgnoreCase(part))
            return info.getSchema();
        if ("TableName".equalsIgnoreCase(part))
            return info.getTable();
        if ("ColumnName".equalsIgnoreCase(part))
            return info.getColumnName();
        return getKey(item);
    }

    @Override
    public int compare(Object a, Object b) {
        ColumnInfo x = (ColumnInfo) a;
        ColumnInfo y = (ColumnInfo) b;
        if (x.isNonUnique() != y.isNonUnique())
            return x.isNonUnique() ? 1 : -1;
        if (x.getIndexType() != y.getIndexType())
            return Integer.compare(x.getIndexType(), y.getIndexType());
        int c = compareKeys(x.getIndexName(), y.getIndexName());
        if (c != 0)
            return c;
        return Integer.compare(x.getOrdinalPosition(), y.getOrdinalPosition());
    }
}
