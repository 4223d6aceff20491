/*
 * Indexed and keyed collection of Table descriptions built on ColumnCollection. compareTables
 * orders tables by catalog, then schema, then name, and both compare and indexOfTable use it.
 * getKey keys tables by name alone, and getKeyVariant picks another attribute by name.
 * matchesCondition adds special rules before deferring to the base class. Bad indexes and unknown
 * names raise CORE errors that quote them.
 */
package SelveVik;

public class TableMetaDataList extends ColumnCollection {
    public TableMetaDataList(Table[] tableArr) {
        super(tableArr);
    }

    public TableMetaDataList() {
        super(new Table[0]);
    }

    public Table getTable(int i) throws CodedException2 {
        return (Table) get(i);
    }

    // The rows as a typed array, under the name most callers use.
    @Override
    public Table[] toArray() {
        return buildIndex();
    }

    public Table[] buildIndex() {
        // Returns a fresh array sized to the rows; the Table objects in it are shared with the
        // list.
        return this.rows.toArray(new Table[this.rows.size()]);
    }

    public int indexOfTable(String str, String str2, String str3) {
        int size = size();
        // A probe carrying only catalog, schema and name is compared against each table, so the
        // other fields play no part in the match.
        Table tableInfo = new Table(str, str2, str3, null, null, null, false, null);
        for (int i = 0; i < size; i++) {
            try {
                // A table whose lookup or comparison throws is skipped rather than ending the
                // search; -1 means no table matched.
                if (compareTables(tableInfo, getTable(i)) == 0) {
                    return i;
                }
            } catch (Exception e) {
            }
        }
        return -1;
    }

    @Override
    public String getExtraInfo(int i, String str) throws CodedException2 {
        return ((Table) get(i)).getProperty(str);
    }

    @Override
    public String getNamedExtraInfo(String str, String str2) throws CodedException2 {
        return ((Table) getByKey(str)).getProperty(str2);
    }

    /**
     * Null sorts before any table, and two nulls are equal. Otherwise the first differing field
     * among catalog, schema and name decides; for example, tables with the same catalog and schema
     * and names A and B are ordered by compareKeys on A and B.
     */
    public int compareTables(Table table, Table table2) {
        if (table != null) {
            if (table2 != null) {
                int compareKeys = compareKeys(table.getCatalog(), table2.getCatalog());
                if (compareKeys != 0) {
                    return compareKeys;
                }
                compareKeys = compareKeys(table.getSchema(), table2.getSchema());
                if (compareKeys != 0) {
                    return compareKeys;
                }
                return compareKeys(table.getName(), table2.getName());
            }
            return 1;
        } else if (table2 != null) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Catalog and schema are not part of the key, so tables with the same name in different
     * schemas share it.
     */
    protected String getKey(Table table) {
        return table.getName();
    }

    /**
     * Attribute names match case-insensitively, and any other name falls back to the table name.
     * InternalTableName is read from the table's properties.
     */
    protected String getKeyVariant(Table table, String str) {
        if (StringUtil.equalsIgnoreCase("CatalogName", str)) {
            return table.getCatalog();
        }
        if (StringUtil.equalsIgnoreCase("SchemaName", str)) {
            return table.getSchema();
        }
        if (StringUtil.equalsIgnoreCase("TableName", str)) {
            return table.getName();
        }
        if (StringUtil.equalsIgnoreCase("InternalTableName", str)) {
            return table.getProperty("InternalTableName");
        }
        if (StringUtil.equalsIgnoreCase("TableType", str)) {
            return table.getType();
        }
        return table.getName();
    }

    protected boolean matchesCondition(Table table, int i, String str, String str2) {
        // AbstractUpdateCommand 1001 keeps only tables that are not hidden and ignores the other arguments.
        if (i == 1001) {
            return !table.isHidden();
        }
        // For TableName, a non-empty InternalTableName property is tried first. Then, for
        // condition 1 and a name with no extension, the name with the EXT property appended is
        // tried. The base rules come last.
        if (str2 != null && str2.equals("TableName")) {
            String extraInfo = table.getProperty("InternalTableName");
            if (extraInfo != null && extraInfo.length() > 0 && super.matchesCondition(table, i, str, "InternalTableName")) {
                return true;
            }
            // An exact name without extension matches the file listed with one ("people" opens
            // people.dbf, as DbfDataSource.send resolves it for a SELECT).
            String ext = table.getProperty("EXT");
            if (i == 1 && ext != null && str != null && PathRegistry.getExtension(str) == null && super.matchesCondition(table, i, str + ext, str2)) {
                return true;
            }
        }
        return super.matchesCondition(table, i, str, str2);
    }

    @Override
    protected void throwIndexOutOfRange(int i) throws CodedException2 {
        throw ErrorBuilder.create(ErrorCategory.CORE, "Invalid table index [{0}].", Integer.valueOf(i));
    }

    @Override
    protected void throwKeyNotFound(String str) throws CodedException2 {
        throw ErrorBuilder.create(ErrorCategory.CORE, "Invalid table name '{0}'", str);
    }

    @Override
    protected boolean matchesCondition(Object obj, int i, String str, String str2) {
        return matchesCondition((Table) obj, i, str, str2);
    }

    @Override
    protected String getKeyVariant(Object obj, String str) {
        return getKeyVariant((Table) obj, str);
    }

    @Override
    protected String getKey(Object obj) {
        return getKey((Table) obj);
    }

    @Override
    public int compare(Object obj, Object obj2) {
        return compareTables((Table) obj, (Table) obj2);
    }
}
