package SelveVik;

/**
 * Marks an input as deleted when its row header says so; it never transforms any data.
 */
class DeletedRowFilter implements TransformContext {
    private boolean deleted;

    @Override
    public String getName() {
        return "!deleted";
    }

    @Override
    public Dimensions getProperties() {
        return null;
    }

    @Override
    public void setInput(TableRow input) {
        // The input must be a CursorFactory, or the cast throws; its header marks a deleted row.
        this.deleted = ((CursorFactory)input).getRowHeader().isDeleted();
    }

    @Override
    public boolean isReady() {
        // Ready only for deleted inputs, so live rows are never processed by this filter.
        return this.deleted;
    }

    @Override
    public void transform(TableRow inputBuffer, TableRow outputBuffer) throws Exception {
    }

    @Override
    public void release() {
    }
}
