/*
 * Keeps NameList entries in the inherited row collection and tells the base class how to key and
 * order them. Entries order by name and then by label through compareKeys, the label serves as
 * sort key, and the parts CatalogName and SchemaName map to name and label.
 */
package SelveVik;

public class MetaDataList extends ColumnCollection {
    public MetaDataList(NameList[] entries) {
        super(entries);
    }

    public MetaDataList() {
        super(new NameList[0]);
    }

    public NameList getEntry(int index) throws CodedException2 {
        return (NameList)this.get(index);
    }

    public NameList[] buildIndex() throws Exception {
        return this.rows.toArray(new NameList[this.rows.size()]);
    }

    /**
     * Linear scan that requires both name and label to match case-insensitively. An entry whose
     * lookup throws is skipped, and -1 means no entry matched.
     */
    public int indexOfEntry(String name, String label) {
        int count = this.size();

        for(int index = 0; index < count; ++index) {
            try {
                NameList entry = this.getEntry(index);
                if (StringUtil.equalsIgnoreCase(name, entry.getName()) && StringUtil.equalsIgnoreCase(label, entry.getLabel())) {
                    return index;
                }
            } catch (Exception e) {
            }
        }

        return -1;
    }

    /**
     * Nulls order first: two nulls compare equal, and null against non-null gives -1 or 1
     * depending on side. Labels break ties between equal names.
     */
    public int compareEntries(NameList first, NameList second) {
        if (first != null) {
            if (second != null) {
                int result = this.compareKeys(first.getName(), second.getName());
                return result != 0 ? result : this.compareKeys(first.getLabel(), second.getLabel());
            } else {
                return 1;
            }
        } else {
            return second != null ? -1 : 0;
        }
    }

    protected String getSortKey(NameList entry) {
        return entry.getLabel();
    }

    /**
     * Any part other than the two recognised names yields an empty string.
     */
    protected String getKeyPart(NameList entry, String part) {
        if (StringUtil.equalsIgnoreCase("CatalogName", part)) {
            return entry.getName();
        } else {
            return StringUtil.equalsIgnoreCase("SchemaName", part) ? entry.getLabel() : "";
        }
    }

    @Override
    protected String getKeyVariant(Object entry, String part) {
        return this.getKeyPart((NameList)entry, part);
    }

    @Override
    protected String getKey(Object entry) {
        return this.getSortKey((NameList)entry);
    }

    @Override
    public int compare(Object first, Object second) {
        return this.compareEntries((NameList)first, (NameList)second);
    }
}
