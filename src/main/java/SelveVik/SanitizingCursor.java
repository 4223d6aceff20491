/*
 * Wraps another cursor and forwards every call unchanged except the two value getters, whose
 * results pass through sanitize before being returned.
 */
package SelveVik;

/**
 * The SanitizingCursor decorates a ResultRowCursor and returns null in place of
 * infinite or NaN floating-point values.
 */
class SanitizingCursor implements ResultRowCursor {
    private ResultRowCursor delegate;

    public SanitizingCursor(ResultRowCursor impl) {
        this.delegate = impl;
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
    public boolean moveToPosition(final int colIndex) throws Exception {
        return this.delegate.moveToPosition(colIndex);
    }

    @Override
    public void close() throws Exception {
        this.delegate.close();
    }

    @Override
    public ColumnDescriptor[] getColumns() throws Exception {
        return this.delegate.getColumns();
    }

    @Override
    public Object getObject(final int offset) throws Exception {
        // Only getObject and getValueAt are filtered; getColumns still reports the delegate's
        // column descriptors, so a floating-point column may now yield null.
        Object node = this.delegate.getObject(offset);
        return sanitize(node);
    }

    @Override
    public Object getValueAt(final int row, final int column) throws Exception {
        Object node = this.delegate.getValueAt(row, column);
        return sanitize(node);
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

    /**
     * Only boxed Double and Float are checked; other types, including other Number subclasses,
     * come back unchanged. Double.NaN or Float.POSITIVE_INFINITY becomes null, while 1.5 is
     * returned as is.
     */
    private Object sanitize(Object o) {
        if (o instanceof Double) {
            Double d = (Double) o;
            if (Double.isInfinite(d.doubleValue())
                    || Double.isNaN(d.doubleValue())) {
                o = null;
            }
        } else if (o instanceof Float) {
            Float d = (Float) o;
            if (Float.isInfinite(d.floatValue())
                    || Float.isNaN(d.floatValue())) {
                o = null;
            }
        }
        return o;
    }
}
