/*
 * Serves a list of ResultRow objects as a forward-only cursor, where getObject and getValueAt read
 * the current row's value by column name and pass it through the DatabaseValueConverter. The
 * column metadata is fixed at construction. The position starts before the first row. close resets
 * the position and, by default, empties the caller's list.
 */
package SelveVik;

import java.util.List;

/**
 * Read-only cursor over an in-memory row list. Rows advance in isAfterLast, while moveToPrevious
 * always returns false.
 */
public final class ListResultSet implements ResultRowCursor {
    
    /**
     * The caller's list is stored without copying, so clearing it on close also empties it for the
     * caller.
     */
    private final List<ResultRow> rows;
    /**
     * Holds -1 before the first advance; isAfterLast increments it before reading, so its first
     * successful call reads row 0.
     */
    private int index;
    private ResultRow current;
    private final DatabaseValueConverter converter;
    private final ResultColumnInfo[] columns;
    private final boolean clearOnClose;
    
    public ListResultSet(ColumnDescriptor[] cols, List<ResultRow> rows, DatabaseValueConverter converter) {
        // Defaults clearOnClose to true.
        this(cols, rows, converter, true);
    }

    public ListResultSet(ColumnDescriptor[] cols, List<ResultRow> rows, DatabaseValueConverter converter, boolean clearOnClose) {
        // Null or empty columns give an empty array, and a first element that is not a ResultColumnInfo
        // causes the whole array to be converted.
        if (cols == null || cols.length <= 0)
            this.columns = new ResultColumnInfo[0];
        else if (!(cols[0] instanceof ResultColumnInfo))
            this.columns = NameValueUtil.toAttributes(cols);
        else
            this.columns = (ResultColumnInfo[]) cols;
        this.clearOnClose = clearOnClose;
        this.rows = rows;
        this.converter = converter;
        // Starting before the first row with no current row makes getValueAt return null until a
        // row has been read.
        this.index = -1;
        this.current = null;
    }
    

    @Override
    public boolean moveToPosition(int ordinal) throws Exception {
        return false;
    }


    @Override
    public int getColumnCount() {
        return columns.length;
    }


    @Override
    public void setListener(RowCursorListener listener) {
        //do nothing here
    }

    @Override
    public boolean moveToPrevious() throws Exception {
        return false;
    }

    @Override
    public boolean isAfterLast() throws Exception {
        if (rows == null) return false;
        // Example with 2 rows: calls at index -1 and 0 advance, then at index 1 the test 1 + 1 >=
        // 2 returns false and current keeps the last row.
        if (this.index + 1 >= rows.size()) return false;
        current = rows.get(++index);
        return true;
    }

    @Override
    public void close() throws Exception {
        current = null;
        index = -1;
        // Empties the list that was passed in, so every other holder of that list sees it empty.
        if (rows != null && clearOnClose)
            rows.clear();
    }

    @Override
    public int getRowCount() throws Exception {
        if (rows == null) return 0;
        return rows.size();
    }

    @Override
    public ColumnDescriptor[] getColumns() throws Exception {
        return this.columns;
    }

    @Override
    public Object getObject(int ordinal) throws Exception {
        // Ordinals are zero-based indexes into columns; one outside the array throws
        // ArrayIndexOutOfBoundsException.
        return getValueAt(ordinal, columns[ordinal].getDataType());
    }

    @Override
    public Object getValueAt(int ordinal, int java_datatype) throws Exception {
        if (current == null) return null;
        ColumnDescriptor ci = columns[ordinal];
        // The row is read by column name as a String, and the converter turns it into the
        // requested type.
        String v = current.getValue(ci.getColumnName());
        return converter.convert((Object) v, java_datatype, 0xFF);
    }

}
