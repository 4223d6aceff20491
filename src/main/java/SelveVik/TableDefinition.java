/*
 * Holds a table's name and id, both fixed by the constructor, plus an alias, a column list and an
 * index list set later. These three are null until set, and the setters keep the given list itself
 * rather than a copy.
 */
package SelveVik;

import java.util.List;

class TableDefinition {
    private String name;
    private int id;
    private String alias;
    private List<ColumnInfo> columns;
    private List<ObjectArrayHolder> indexes;

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String value) {
        alias = value;
    }

    public List<ColumnInfo> getColumns() {
        return columns;
    }

    public void setColumns(List<ColumnInfo> nameList) {
        columns = nameList;
    }

    public List<ObjectArrayHolder> getIndexes() {
        return indexes;
    }

    public void setIndexes(List<ObjectArrayHolder> set) {
        indexes = set;
    }

    public TableDefinition(String str, int count) {
        name = str;
        id = count;
    }
}
