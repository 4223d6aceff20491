/*
 * Implements ResultRowCursor by forwarding each call to the delegate cursor given at construction,
 * while reporting a row count of its own. When the delegate is null, every query returns an empty
 * default (false, null, zero or an empty column array), and close and setListener do nothing, so
 * the wrapper can stand in for an absent cursor.
 */
package SelveVik;

public class DelegatingWrapper implements ResultRowCursor {
    /**
     * Used only by getRowCount; the -1 start value is always replaced by the value the constructor
     * receives.
     */
    private int position = -1;
    private ResultRowCursor delegate = null;

    public DelegatingWrapper(int position, ResultRowCursor delegate) {
        this.position = position;
        this.delegate = delegate;
    }

    @Override
    public boolean moveToPrevious() throws Exception {
        if (delegate == null) {
            return false;
        }

        return delegate.moveToPrevious();
    }

    @Override
    public boolean isAfterLast() throws Exception {
        if (delegate == null) {
            return false;
        }

        return delegate.isAfterLast();
    }

    @Override
    public boolean moveToPosition(int columnIndex) throws Exception {
        if (delegate == null) {
            return false;
        }

        return delegate.moveToPosition(columnIndex);
    }

    @Override
    public void close() throws Exception {
        if (delegate != null) {
            delegate.close();
        }
    }

    @Override
    public ColumnDescriptor[] getColumns() throws Exception {
        if (delegate == null) {
            return new ColumnDescriptor[0];
        }

        return delegate.getColumns();
    }

    @Override
    public Object getObject(int columnIndex) throws Exception {
        if (delegate == null) {
            return null;
        }

        return delegate.getObject(columnIndex);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) throws Exception {
        if (delegate == null) {
            return null;
        }

        return delegate.getValueAt(rowIndex, columnIndex);
    }

    @Override
    public int getColumnCount() {
        if (delegate == null) {
            return 0;
        }

        return delegate.getColumnCount();
    }

    /**
     * Returns the stored position even when a delegate exists, so the result never comes from the
     * delegate; a wrapper built with position 5 reports 5.
     */
    @Override
    public int getRowCount() throws Exception {
        return position;
    }

    @Override
    public void setListener(RowCursorListener listener) {
        if (delegate != null) {
            delegate.setListener(listener);
        }
    }
}
