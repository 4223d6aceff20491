/*
 * Exposes a MemoryRowSet through the ResultRowCursor interface by passing each call straight to
 * the wrapped row set. Only getObject adds logic: it looks up the column's data type in the row
 * set's column descriptors and reads the value with that type.
 */
package SelveVik;

final class ForwardingCursor implements ResultRowCursor {

    private MemoryRowSet delegate;

    public ForwardingCursor(MemoryRowSet delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean moveToPrevious() throws Exception {
        return this.delegate.moveToPrevious();
    }

    @Override
    public boolean isAfterLast() throws Exception {
        return this.delegate.isAfterLast();
    }

    @Override
    public boolean moveToPosition(int column) throws Exception {
        return this.delegate.moveToPosition(column);
    }

    @Override
    public void close() throws Exception {
        this.delegate.close();
    }

    @Override
    public ColumnDescriptor[] getColumns() throws Exception{
        return this.delegate.getColumns();
    }

    @Override
    public Object getObject(int column) throws Exception {
        // The column index selects a descriptor directly, so it must lie within the bounds of the
        // getColumns array or the array access throws.
        return getValueAt(column, this.delegate.getColumns()[column].getDataType());
    }

    @Override
    public Object getValueAt(int column, int dataType) throws Exception {
        return this.delegate.getValueAt(column, dataType);
    }

    @Override
    public int getColumnCount() {
        return this.delegate.getColumnCount();
    }

    @Override
    public int getRowCount() throws Exception {
        return this.delegate.getRowCount();
    }

    @Override
    public void setListener(RowCursorListener listener) {
        this.delegate.setListener(listener);
    }
}
