package SelveVik;

/**
 * Reads/writes .dbf files; memo fields (.DBT or .FPT files) are handled by a separate memo file.
 */
class DbfTable extends DataCursor {
    private Placeholder rowSaver = new Placeholder();
    private DataCursor memoFile;

    protected DbfTable(String name, String tableName, ColumnLookup lookup, SessionHandle session,
                       ByteBuffer2 buffer, DataCursor parent) {
        super(NamedItem.ItemKind.TABLE, name, tableName, lookup, session, buffer, parent);
    }

    /**
     * Creates a DBF table and initializes its header.
     *
     * @param name     of the Table
     * @param lookup   environment that opens the table's files
     * @param filter manager for the session
     */
    public static DbfTable create(String name, ColumnLookup lookup, SessionHandle filter) throws Exception {
        // The name also serves as the table name; there is no buffer and no
        // parent.
        DbfTable table = new DbfTable(name, name, lookup, filter, null, null);
        table.initHeader(lookup.getPageSize(), filter.getCharset());
        return table;
    }

    @Override
    protected RowBase createRow() throws Exception {
        return RowBase.create(true, 0, false, getResolver(), getSavedColumnFlags());
    }

    /**
     * Returns the column flags of the saved row, or null if there is no saved row.
     */
    public int[] getSavedColumnFlags() {
        // Null means no saved row and therefore no column flags.
        if (getSavedRow() == null)
            return null;
        else
            return getSavedRow().getColumnFlags();
    }

    @Override
    protected RowBase createDefaultRow() throws Exception {
        RowBase row = super.createDefaultRow();
        ((DbfHeader) getHeader()).addFieldColumns(row);
        return row;
    }

    @Override
    protected void clearScopeRows(ScopeType type) throws Exception {
        super.clearScopeRows(type);
        // The next new row is numbered one past the last stored record, so numbering is 1-based.
        getNewRow().setNumber(getHeader().getRecordCount() + 1);
    }

    @Override
    protected void initHeader(int columnCount, CharsetSpec transcoder) throws Exception {
        super.initHeader(columnCount, transcoder);
    }

    @Override
    protected DataFileHeader createHeader(int columnCount, CharsetSpec transcoder, DataCursor source) throws Exception {
        return new DbfHeader(this, PagedRecord.PageKind.ROWSET_HEADER, 0, columnCount, transcoder);
    }

    @Override
    protected void writeCurrentRow() throws Exception {
        try {
            RowBase row = getCurrentRow();
            // Only rows strictly between the old row and the new row are repositioned at their
            // file offset.
            if (row.compareRows(getOldRow()) > 0
                    && row.compareRows(getNewRow()) < 0) {
                row.setSequence(recordOffset(row.getNumber()));
                moveToRow(row);
            }

            // update flags
            setBeforeFirst(getCurrentRow().compareRows(getOldRow()) <= 0);
            setAfterLast(getCurrentRow().compareRows(getNewRow()) >= 0);
        } catch (Exception ex) {
            setBeforeFirst(true);
            setAfterLast(true);
            throw SqlExceptions.wrapException(new ErrorDetails("Row update failure."), ex);
        }
    }

    /**
     * Example: record 3, record length 100, header length 65 gives 2*100+65=265.
     */
    private long recordOffset(int recordNumber) {
        // file offset of the given 1-based record: header length plus all preceding records
        return (recordNumber - 1L) * ((DbfHeader) getHeader()).getRecordLength() + ((DbfHeader) getHeader()).getHeaderLength();
    }

    @Override
    protected void prepareNext() throws Exception {
        // Next moves increase the record number and previous moves decrease it.
        getCurrentRow().setNumber(getCurrentRow().getNumber() + 1);
    }

    @Override
    protected void preparePrevious() throws Exception {
        getCurrentRow().setNumber(getCurrentRow().getNumber() - 1);
    }

    private String getMemoFileName() {

        String memoFileName = null;
        // Only the memo file types listed below have a companion file; other types return null.
        byte headerType = getHeader().getFileType();
        if (headerType == PageSource.FPT_MEMO_1.getCode() ||
                headerType == PageSource.FPT_MEMO_2.getCode() || headerType == PageSource.FPT_MEMO_3.getCode()) {
            memoFileName = ".FPT";
        } else if (headerType == PageSource.DBT_MEMO.getCode()) {
            memoFileName = ".DBT";
        } else if (headerType == PageSource.DBT_MEMO_SHORT.getCode()) {
            memoFileName = ".DBT";
        }
        if (memoFileName != null) {
            // Only the extension is replaced, in the case of the table's own, so the memo is found
            // on case-sensitive file systems too. Names without ".DBF" get no memo file.
            String fileName = getOpenStorage().getPath();
            int dot = fileName.toUpperCase().lastIndexOf(".DBF");
            if (dot >= 0) {
                String ext = fileName.substring(dot, dot + 4);
                memoFileName = fileName.substring(0, dot)
                        + (ext.equals(ext.toLowerCase()) ? memoFileName.toLowerCase() : memoFileName)
                        + fileName.substring(dot + 4);
            } else
                memoFileName = null;
        }
        return memoFileName;
    }

    public void openMemoFile() throws Exception {

        String memoFileName = getMemoFileName();
        if (memoFileName == null) return;

        byte fileType = getHeader().getFileType();

        memoFile = null;
        if (fileType == PageSource.FPT_MEMO_1.getCode() ||
                fileType == PageSource.FPT_MEMO_2.getCode() || fileType == PageSource.FPT_MEMO_3.getCode()) {
            memoFile = MemoColumn.create(memoFileName, getSession(), getFilter(), null, null);
        } else if (fileType == PageSource.DBT_MEMO.getCode()) {
            memoFile = MemoStore.create(memoFileName, getSession(), getFilter(), null, null);
        } else if (fileType == PageSource.DBT_MEMO_SHORT.getCode()) {
            memoFile = ShortFile.create(memoFileName, getSession(), getFilter(), null, null);
        }
        // no error when the memo file cannot be opened
        try {
            // If opening fails, the method returns before the relation is added, so the table
            // stays usable without memo data.
            memoFile.open(getOpenStorage().getOptions(), 0);
        } catch (Exception e) {
            return;
        }
        // Links are disabled after the memo relation is added.
        addRelation(this, memoFile, RelationList.RelationType.one_to_zero_or_1, null, false);
        disableLinks();
    }

    @Override
    public void release() {
        // The memo file is released before the table itself.
        if (memoFile != null) memoFile.release();
        super.release();
    }

    @Override
    public void enableLinks() {
        super.enableLinks();
    }

    class DbfHeader extends BoundedFetchTask {

        private int headerLengthPos;
        private int recordLengthPos;
        private int fixedColumnCount;

        public DbfHeader(DataCursor table, PageKind kind, long position, int length, CharsetSpec charset)
                throws Exception {
            super(table, kind, position, PageSource.PLAIN, length, charset);
        }

        // index of the last carriage return before position i, or -1 if there is none
        private int findLastCr(int i) {
            int j = i - 1;
            // Scans the raw header buffer backwards.
            byte[] raw = getBuffer();
            while (j >= 0) {
                byte b = raw[j];
                if (b != '\r') j--;
                else break;
            }
            return j;
        }

        @Override
        protected RowBase.RowHeader createHeader(int templateId, int bufferId, long rowId) throws Exception {
            return new NoOpCallback();
        }

        @Override
        protected void defineColumns() throws Exception {
            // Fixed header layout: the order of these columns fixes the byte positions. The
            // positions of the header and record lengths are stored for later reads.
            addColumn(new ByteColumn((byte) 0));
            addColumn(new ByteColumn((byte) 0));
            addColumn(new ByteColumn((byte) 0));
            super.defineColumns();

            headerLengthPos = addColumn(new ShortColumn((short) 0)); // length of header info
            recordLengthPos = addColumn(new ShortColumn((short) 0)); // length of a record

            addColumn(new ShortColumn((short) 0));
            addColumn(new ByteColumn((byte) 0));
            addColumn(new ByteColumn((byte) 0));
            addColumn(new IntColumn(0));
            addColumn(new IntColumn(0));
            addColumn(new IntColumn(0));
            addColumn(new ByteColumn((byte) 0));
            addColumn(new ByteColumn((byte) 0));
            addColumn(new ShortColumn((short) 0));
            // fixedColumnCount is the number of fixed columns; field descriptor columns start at this
            // index.
            fixedColumnCount = size();
        }

        @Override
        protected boolean checkPage(int readLength, RowBase.Scope scope) throws Exception {
            if (scope.isSame(RowBase.Scope.ALL)) {
                short headerLength = (Short) getColumn(headerLengthPos).getValue();
                // A buffer too small for the header is grown to twice the header length, and the
                // page is read again.
                if (headerLength > getBuffer().length) {
                    setDataLength(2 * headerLength);
                    return false;
                }

                // position of the field list terminator
                int terminatorPosition = findLastCr(headerLength);

                // field descriptors have not been added yet
                if (size2() == fixedColumnCount) {
                    // the terminator is not a field, hence the adjustment
                    int fieldCount = terminatorPosition / 32 - 1; // 32 bytes per entry
                    for (int i = 0; i < fieldCount; i++)
                        addColumn(new StatusRecord(getEntry(), false));
                    this.setPosition(0);
                    return true;
                }

                // A zero read length would divide by zero in the modulo below.
                Assertions.check(readLength != 0, "XBase core: wrong page size");
                // round the header length up to a multiple of the read length
                int remainder = (readLength - headerLength % readLength) % readLength;
                return super.checkPage(headerLength + remainder, scope);
            }
            return true;
        }

        @Override
        protected void onClose() {
            super.onClose();
        }

        // adds a row column for each field descriptor and sets the record length
        public void addFieldColumns(RowBase row) throws Exception {
            short headerLength = (Short) getColumn(headerLengthPos).getValue();
            int terminatorPosition = findLastCr(headerLength);
            // the terminator is not a field, hence the adjustment
            int fieldCount = terminatorPosition / 32 - 1; // 32 bytes per entry

            for (int columnIndex = 0; columnIndex < fieldCount; ++columnIndex) {
                // Descriptor columns follow the fixed columns, hence the fixedColumnCount offset.
                StatusRecord recordInfo = (StatusRecord) getColumn(columnIndex + fixedColumnCount);

                RowBase.Column newColumn;
                if (recordInfo.getType().isSameType(ValueType2.LONG))
                    newColumn = new BooleanValue();
                else if (recordInfo.getType().isSameType(ValueType2.TIME))
                    newColumn = new JulianDateReader();
                else if (recordInfo.getType().isSameType(ValueType2.NUMERIC))
                    newColumn = new DecimalField(recordInfo.getPrecision(), recordInfo.getScale());
                else if (recordInfo.getType().isSameType((ValueType2.INTEGER)))
                    newColumn = new AlwaysOnFlag();
                else if (recordInfo.getType().isSameType((ValueType2.FLOAT)))
                    newColumn = new FloatParser(recordInfo.getPrecision());
                else if (recordInfo.getType().isSameType(ValueType2.DOUBLE))
                    newColumn = new DateType();
                else if (recordInfo.getType().isSameType(ValueType2.MONEY))
                    newColumn = new TextNode(recordInfo.getPrecision(), getEntry(), ValueType2.MONEY);
                else if (recordInfo.getType().isSameType(ValueType2.POINT))
                    newColumn = new TextNode(recordInfo.getPrecision(), getEntry(), ValueType2.POINT);
                else if (recordInfo.getType().isSameType((ValueType2.BOOLEAN)))
                    newColumn = new DoubleColumnType();
                else if (recordInfo.getType().isSameType(ValueType2.YEAR))
                    newColumn = new DecimalValueReader();
                else
                    // any other type: default character column
                    newColumn = new CharacterDataType(null, recordInfo.getPrecision(), 0, getEntry(), true);
                newColumn.setInfo(recordInfo.getText(), false, true, false, false);

                row.addColumn(newColumn);
            }

            // Each row's data length is the record length from the header.
            row.setDataLength(getRecordLength());
        }

        public int getRecordLength() {
            // The record length is stored as a short, so values above 32767 would come out
            // negative.
            return ((Short) getColumn(recordLengthPos).getValue()).shortValue();
        }

        public int getHeaderLength() {
            return ((Short) getColumn(headerLengthPos).getValue()).shortValue();
        }

    }

}
