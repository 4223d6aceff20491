package SelveVik;

/**
 * Wraps a <class>ResultRowCursor</class> so we can append a tombstone column to the end of the columns.
 */
public class ExtraRowResultSet implements ResultRowCursor {

    private ResultRowCursor delegate;
    private ColumnDescriptor[] extendedColumns;

    public ExtraRowResultSet(ResultRowCursor delegate) {
        this.delegate = delegate;
    }

    public boolean moveToPrevious() throws Exception {
        return delegate.moveToPrevious();
    }

    public boolean isAfterLast() throws Exception {
        return delegate.isAfterLast();
    }

    public boolean moveToPosition(int col) throws Exception {
        return delegate.moveToPosition(col);
    }

    public void close() throws Exception {
        delegate.close();
        extendedColumns = null;
    }

    /**
     * Returns the columns being returned by this result set.
     *
     * @return the columns.
     */
    public ColumnDescriptor[] getColumns() throws Exception {
        // The extended column array is built once and cached until close clears it.
        if (extendedColumns == null) {
            ColumnDescriptor[] oldColumns = delegate.getColumns();
            int count = oldColumns.length;
            ColumnDescriptor[] columns = new ColumnDescriptor[count + 1];
            for (int i = 0; i < count; i++) {
                columns[i] = oldColumns[i];
            }
            // The appended column is named "_cdatasync_deleted" with type code 16 and index count,
            // right after the delegate's columns.
            columns[count] = new ResultColumnInfo(
                    count,
                    "",
                    "",
                    "",
                    "",
                    "_cdatasync_deleted",
                    "_cdatasync_deleted",
                    16,
                    0, 0, 0, 0,
                    false,
                    false,
                    false,
                    true,
                    false,
                    false,
                    false,
                    null, null, null);

            extendedColumns = columns;
        }
        return extendedColumns;
    }

    /**
     * This method serves to shield the client from the tombstone column
     */
    public Object getObject(int idx) throws Exception {
        // Reading the tombstone column always yields false, so rows are never reported as deleted.
        if (idx == delegate.getColumnCount()) {
            return false;
        }
        return delegate.getObject(idx);
    }

    /**
     * Gets the object at <code>idx</code>.
     *
     * @param idx  the column index.
     * @param type the requested type.
     */
    public Object getValueAt(int idx, int type) throws Exception {
        if (idx == delegate.getColumnCount()) {
            return false;
        }
        return delegate.getValueAt(idx, type);
    }

    public int getColumnCount() {
        // One more than the delegate so callers can address the tombstone index.
        return delegate.getColumnCount() + 1;
    }

    public int getRowCount() throws Exception {
        return delegate.getRowCount();
    }

    // set of listener callbacks

    public void setListener(RowCursorListener connection) {
        delegate.setListener(connection);
    }

}
