package SelveVik;

/**
 * Exposes an existing column's values under a new index.
 */
class ValueWrapper implements ColumnValueSource {
    private ColumnDescriptor column;
    private int index;
    /**
     * Define a wrapping column.
     *
     * @param column the wrapped column
     * @param index the index of the wrapping column
     */
    public ValueWrapper(ColumnDescriptor column, int index) {
        this.column = column;
        this.index = index;
    }

    @Override
    public boolean isTyped() {
        return true;
    }

    @Override
    public Object getValue(ResultRowCursor rs, int row) throws Exception {
        // The read goes through the wrapped column's ordinal, not this wrapper's index.
        return rs.getValueAt(column.getOrdinal(), row);
    }

    @Override
    public String getText(ResultRowCursor rowSet) throws Exception {
        return null;
    }

    @Override
    public ColumnDescriptor getDescriptor() {
        // Each call returns a new descriptor.
        return new ColumnDescriptor(index, column);
    }
}
