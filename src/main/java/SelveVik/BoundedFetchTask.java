/*
 * A paged record that also serves as a data file header, answering each header query with a read
 * on the record itself. The record count comes from readCounter, the file type from readVersion,
 * and the format is the CharsetSpec given at construction.
 */
package SelveVik;

class BoundedFetchTask extends PagedRecord implements DataFileHeader {
    /**
     * Set only by the constructor and returned as the header format.
     */
    private CharsetSpec entry;

    public BoundedFetchTask(DataCursor source, PageKind kind, long page,
            PageSource w, int bodySize, CharsetSpec entry)
            throws Exception {
        super(source, kind, page, w, bodySize);
        this.entry = entry;
    }

    protected void defineColumns() throws Exception {
        super.defineColumns();
    }

    public CharsetSpec getEntry() {
        return this.entry;
    }

    @Override
    public CharsetSpec getFormat() {
        return getEntry();
    }

    @Override
    public int getRecordCount() {
        return readCounter();
    }

    @Override
    public byte getFileType() {
        return readVersion();
    }

    /**
     * Reads the header at the given file position.
     */
    @Override
    public void setPosition(long position) throws Exception {
        setStamp(position);
    }

    /**
     * Sets the file position the header is read at, without reading it.
     */
    @Override
    public void setRowPosition(long position) throws Exception {
        setSequence(position);
    }
}
