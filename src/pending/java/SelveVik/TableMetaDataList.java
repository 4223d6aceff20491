package SelveVik;

/**
 * List of table descriptions, keyed by table name and ordered by catalog, schema, then table name.
 */
public class TableMetaDataList extends ColumnCollection {
    public TableMetaDataList(ColumnInfo2[] columnInfo2Arr) {
        super(columnInfo2Arr);
    }

    public TableMetaDataList() {
        super(new ColumnInfo2[0]);
    }

    public ColumnInfo2 getTable(int i) throws FunctionException {
        return (ColumnInfo2) get(i);
    }

    public ColumnInfo2[] buildIndex() {
        return (ColumnInfo2[]) this.rows.toArray(new ColumnInfo2[this.rows.size()]);
    }

    /**
     * Exceptions while comparing are ignored, so a bad entry is skipped; -1 means no match.
     */
    public int indexOfTable(String str, String str2, String str3) {
        int size = size();
        // Only catalog, schema and name are filled in, as compareTables looks only at these.
        ColumnInfo2 tableInfo = new ColumnInfo2(str, str2, str3, null, null, null, false, null);
        for (int i = 0; i < size; i++) {
            try {
                if (compareTables(tableInfo, getTable(i)) == 0) {
                    return i;
                }
            } catch (Exception e) {
            }
        }
        return -1;
    }

    @Override
    public String getExtraInfo(int i, String str) throws FunctionException {
        return ((ColumnInfo2) get(i)).getExtraInfo(str);
    }

    @Override
    public String getNamedExtraInfo(String str, String str2) throws FunctionException {
        return ((ColumnInfo2) getByKey(str)).getExtraInfo(str2);
    }

    public int compareTables(ColumnInfo2 columnInfo2, ColumnInfo2 columnInfo22) {
        // Null sorts before any table and two nulls compare equal.
        if (columnInfo2 != null) {
            if (columnInfo22 != null) {
                int compareKeys = compareKeys(columnInfo2.getCatalog(), columnInfo22.getCatalog());
                if (compareKeys != 0) {
                    return compareKeys;
                }
                compareKeys = compareKeys(columnInfo2.getSchema(), columnInfo22.getSchema());
                if (compareKeys != 0) {
                    return compareKeys;
                }
                return compareKeys(columnInfo2.getTableName(), columnInfo22.getTableName());
            }
            return 1;
        } else if (columnInfo22 != null) {
            return -1;
        } else {
            return 0;
        }
    }

    protected String getKey(ColumnInfo2 columnInfo2) {
        return columnInfo2.getTableName();
    }

    protected String getKeyVariant(ColumnInfo2 columnInfo2, String str) {
        if (StringUtil.equalsIgnoreCase2("CatalogName", str)) {
            return columnInfo2.getCatalog();
        }
        if (StringUtil.equalsIgnoreCase2("SchemaName", str)) {
            return columnInfo2.getSchema();
        }
        if (StringUtil.equalsIgnoreCase2("TableName", str)) {
            return columnInfo2.getTableName();
        }
        if (StringUtil.equalsIgnoreCase2("InternalTableName", str)) {
            return columnInfo2.getExtraInfo("InternalTableName");
        }
        if (StringUtil.equalsIgnoreCase2("TableType", str)) {
            return columnInfo2.getTableType();
        }
        // An unknown key name falls back to the table name.
        return columnInfo2.getTableName();
    }

    protected boolean matchesCondition(ColumnInfo2 columnInfo2, int i, String str, String str2) {
        // AbstractUpdateCommand 1001 keeps only tables that are not hidden and ignores the other arguments.
        if (i == 1001) {
            return !columnInfo2.isHidden();
        }
        // A TableName filter also matches the internal table name when one is set.
        if (str2 != null && str2.equals("TableName")) {
            String extraInfo = columnInfo2.getExtraInfo("InternalTableName");
            if (extraInfo != null && extraInfo.length() > 0 && super.matchesCondition(columnInfo2, i, str, "InternalTableName")) {
                return true;
            }
        }
        return super.matchesCondition(columnInfo2, i, str, str2);
    }

    @Override
    protected void throwIndexOutOfRange(int i) throws FunctionException {
        throw ErrorFactory.create(ErrorCategory.CORE, "Invalid table index [{0}].", Integer.valueOf(i));
    }

    @Override
    protected void throwKeyNotFound(String str) throws FunctionException {
        throw ErrorFactory.create(ErrorCategory.CORE, "Invalid table name '{0}'", str);
    }

    @Override
    protected boolean matchesCondition(Object obj, int i, String str, String str2) {
        return matchesCondition((ColumnInfo2) obj, i, str, str2);
    }

    @Override
    protected String getKeyVariant(Object obj, String str) {
        return getKeyVariant((ColumnInfo2) obj, str);
    }

    @Override
    protected String getKey(Object obj) {
        return getKey((ColumnInfo2) obj);
    }

    @Override
    public int compare(Object obj, Object obj2) {
        return compareTables((ColumnInfo2) obj, (ColumnInfo2) obj2);
    }
}
