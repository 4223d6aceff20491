package SelveVik;

import java.util.List;

/**
 * A FieldSource over the rows of an in-memory table: isReady moves to the next row, indexOfName
 * finds a column of the table and nameAt reads the value at a position of the current row.
 */
final class RecordLookup extends FieldSource {
    private final ColumnIndexMap table;
    private final List<ResultRow> rows;
    private int current = -1;

    public RecordLookup(ColumnIndexMap table) {
        this.table = table;
        this.rows = table == null ? null : table.getEntryList();
    }

    @Override
    public boolean isReady() {
        if (rows == null || current + 1 >= rows.size()) {
            return false;
        }
        current++;
        return true;
    }

    @Override
    public int indexOfName(String name) {
        return table == null ? -1 : table.indexOf(name);
    }

    /**
     * Null for a column the table does not have (index -1) or before the first row.
     */
    @Override
    public String nameAt(int index) throws CodedException2 {
        if (index < 0 || rows == null || current < 0 || current >= rows.size()) {
            return null;
        }
        return rows.get(current).getNameAt(index);
    }
}
