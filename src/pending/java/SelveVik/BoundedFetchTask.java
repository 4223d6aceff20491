package SelveVik;

/**
 * Paged record that also carries the charset entry it was created with.
 */
class BoundedFetchTask extends PagedRecord implements Cursor4 {
    private CharsetSpec entry;

    public BoundedFetchTask(DataCursor source, PageKind kind, long page,
            PageSource w, int bodySize, CharsetSpec entry)
            throws Exception {
        super(source, kind, page, w, bodySize);
        this.entry = entry;
    }

    protected void getStamp() throws Exception {
        super.getStamp();
    }

    public CharsetSpec getEntry() {
        return this.entry;
    }
}
