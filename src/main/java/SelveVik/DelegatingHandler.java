package SelveVik;

/**
 * Simple base class that forwards cursor calls to a delegate.
 */
public abstract class DelegatingHandler implements ResultRowCursor {
    /**
     * The delegate may be null; each call then falls back to a fixed default.
     */
    protected ResultRowCursor delegate;

    protected DelegatingHandler(ResultRowCursor delegate) {
        this.delegate = delegate;
    }

    protected DelegatingHandler() {
    }

    public ResultRowCursor getDelegate() {
        return delegate;
    }

    /** Not implemented for this type. */
    public int getRowIndex()
            throws Exception {
        // Never forwarded to the delegate; it always returns -1.
        return (-1);
    }

    /** Chains the call with the delegate. */
    @Override
    public boolean moveToPrevious()
            throws Exception {
        if (delegate != null)
            return delegate.moveToPrevious();
        // With no delegate the cursor is empty, so moveToPrevious gives false.
        return false;
    }

    /** Chains the call with the delegate. */
    @Override
    public boolean isAfterLast()
            throws Exception {
        if (delegate != null)
            return delegate.isAfterLast();
        return false;
    }

    /** Chains the call with the delegate. */
    @Override
    public boolean moveToPosition(int column)
            throws Exception {
        if (delegate != null)
            return delegate.moveToPosition(column);

        return false;
    }

    /** Chains the call with the delegate. */
    @Override
    public void close()
            throws Exception {
        if (delegate != null)
            delegate.close();
    }

    /** Chains the call with the delegate. */
    @Override
    public ColumnDescriptor[] getColumns()
            throws Exception {
        if (delegate != null)
            return delegate.getColumns();

        return (null);
    }

    /** Chains the call with the delegate. */
    @Override
    public Object getObject(int index)
            throws Exception {
        if (delegate != null)
            return delegate.getObject(index);

        return (null);
    }

    /**
     * Chains the call with the delegate. Returns <code>null</code> if no delegate is defined.
     */
    @Override
    public Object getValueAt(int row, int index)
            throws Exception {
        if (delegate != null)
            return delegate.getValueAt(row, index);

        return (null);
    }

    /** Chains the call with the delegate. */
    @Override
    public int getColumnCount() {
        if (delegate != null)
            return (delegate.getColumnCount());
        return 0;
    }

    /** Chains the call with the delegate. */
    @Override
    public int getRowCount()
        throws Exception
    {
		if (delegate != null)
			return (delegate.getRowCount());
		// With no delegate the row count is -1, not 0, which reads as unknown.
		return (-1);
	}

    /** Chains the call with the delegate. */
    @Override
    public void setListener(RowCursorListener c)
    {
        if (delegate != null)
            delegate.setListener(c);
    }
}
