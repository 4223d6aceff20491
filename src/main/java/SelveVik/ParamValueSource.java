/*
 * Serves rows parsed from delimited text held in one column of a cursor's current row. The first
 * hasNext reads the column and passes the text through a CsvWriter whose events feed a
 * ValueBuffer. The first record becomes lower-cased column keys, and each later non-empty record
 * becomes a row. hasNext then steps through the rows, getValue reads a field of the current row by
 * key, and reset rewinds or, with clearScan, forces the column to be read again.
 */
package SelveVik;

import java.util.Hashtable;
import java.util.Vector;

class ParamValueSource implements Channel {

    private ResultRowCursor cursor;

    private int columnIndex;

    private ColumnScope scope;

    private boolean scanned;

    private ParamValueSource.ValueBuffer reader;

    public ParamValueSource(ResultRowCursor cursor, int columnIndex, ColumnScope scope) {
        this.cursor = cursor;
        this.columnIndex = columnIndex;
        this.scope = scope;
    }

    @Override
    public void reset(boolean clearScan) throws Exception {
        // Clearing the flag makes the next hasNext scan the column again, picking up the cursor's
        // current row.
        if (clearScan) {
            this.scanned = false;
        }

        if (this.reader != null) {
            this.reader.rewind();
        }

    }

    @Override
    public boolean hasNext() throws Exception {
        if (!this.scanned) {
            this.scan();
        }

        // Without a reader there are no rows.
        return this.reader != null ? this.reader.advance() : false;
    }

    @Override
    public String getValue(String key) throws Exception {
        return this.reader != null ? this.reader.lookup(key) : null;
    }

    @Override
    public boolean belongsTo(ColumnScope other) {
        return this.scope == other;
    }

    private String separator() throws Exception {
        String value = TableFunctionArguments.getRootPath(this.scope);
        // An empty setting falls back to a comma.
        return StringUtil.isEmpty(value) ? "," : value;
    }

    private void scan() throws Exception {
        this.scanned = true;
        String text = (String)this.cursor.getObject(this.columnIndex);
        // A fresh buffer on each scan; empty text leaves it with no rows, so hasNext returns
        // false.
        this.reader = new ParamValueSource.ValueBuffer();
        if (!StringUtil.isEmpty(text)) {
            CsvWriter writer = new CsvWriter(this.reader, this.separator(), TrimSettings.Flag.TRUE);
            writer.writeString(text);
            writer.endRecord();
        }

    }

    // The first record supplies the column names; later records supply the values.
    static class ValueBuffer implements EventCallback {

        private boolean finished = false;

        private Hashtable indexByKey;

        private Vector<Vector<String>> rows;

        private Vector<String> currentRow;

        /**
         * Starts at -1, so lookup returns null until hasNext has been called once.
         */
        private int cursor;

        public ValueBuffer() {
            this.indexByKey = new Hashtable();
            this.rows = new Vector();
            this.cursor = -1;
        }

        public int rowCount() {
            return this.rows.size();
        }

        public boolean advance() {
            // Moves forward even past the end; rewind sets it back to -1.
            ++this.cursor;
            return this.cursor < this.rowCount();
        }

        public void rewind() {
            this.cursor = -1;
        }

        public String lookup(String key) {
            if (this.cursor >= 0 && this.cursor < this.rowCount()) {
                Vector row = this.rows.get(this.cursor);
                // Keys are lower-cased both when stored and when looked up, so Name and name
                // match.
                String normalizedKey = StringUtil.toLowerCaseInvariant(key);
                if (!this.indexByKey.containsKey(normalizedKey)) {
                    return null;
                } else {
                    int index = (Integer)this.indexByKey.get(normalizedKey);
                    // A row shorter than the header yields null for the columns it lacks.
                    return index >= 0 && index < row.size() ? (String)row.get(index) : null;
                }
            } else {
                return null;
            }
        }

        @Override
        public void onMessage(String value) {
            if (!this.finished) {
                // Each header key maps to its position, which is the count of keys already stored.
                this.indexByKey.put(StringUtil.toLowerCaseInvariant(value), this.indexByKey.size());
            } else {
                if (this.currentRow == null) {
                    this.currentRow = new Vector();
                }

                this.currentRow.add(value);
            }

        }

        @Override
        public void onComplete() {
            this.finished = true;
            // A record that produced no values adds no row; the first call also ends the header.
            if (this.currentRow != null && this.currentRow.size() > 0) {
                this.rows.add(this.currentRow);
            }

            this.currentRow = null;
        }
    }
}
