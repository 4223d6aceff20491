/*
 * Cursor wrapper that forwards navigation and metadata to a source cursor and passes each fetched
 * value through adjustValue, which may trim it. Column descriptors and per-column override flags
 * are fetched or computed once on first use and then kept, so later changes to the source's
 * columns or to the overrides table are not seen.
 */
package SelveVik;

import java.util.Hashtable;
import java.sql.Types;

class TrailingTrimResultCursor implements ResultRowCursor {
    private ResultRowCursor source;
    private ColumnDescriptor[] cachedTypes;
    private int[] cachedFlags;
    /**
     * Held by reference; only its keys are checked, and only when the flags are first built.
     */
    private Hashtable<String, Object> overrides;

    public TrailingTrimResultCursor(ResultRowCursor source, Hashtable<String, Object> overrides) {
        this.source = source;
        this.overrides = overrides;
    }

    @Override
    public boolean moveToPrevious() throws Exception {
        return this.source.moveToPrevious();
    }

    @Override
    public boolean isAfterLast() throws Exception {
        return this.source.isAfterLast();
    }

    @Override
    public boolean moveToPosition(int columnIndex) throws Exception {
        return this.source.moveToPosition(columnIndex);
    }

    @Override
    public void close() throws Exception {
        this.source.close();
    }

    @Override
    public ColumnDescriptor[] getColumns() throws Exception {
        if (this.cachedTypes != null) {
            return this.cachedTypes;
        } else {
            this.cachedTypes = this.source.getColumns();
            return this.cachedTypes;
        }
    }

    private int[] computeFlags() throws Exception {
        if (this.cachedFlags != null) {
            return this.cachedFlags;
        } else {
            ColumnDescriptor[] types = this.getColumns();

            this.cachedFlags = new int[types.length];
            int counter = 0;

            for (ColumnDescriptor item : types) {
                // Keys come from SetExactTrimmingStore.buildKey on the column and table name; a
                // present key sets flag 1, meaning the value is returned as fetched.
                String key = SetExactTrimmingStore.buildKey(item.getColumnName(), item.getTableName());
                this.cachedFlags[counter++] = this.overrides.containsKey(key) ? 1 : 0;
            }

            return this.cachedFlags;
        }
    }

    // Trims string values of type 12 columns unless the column has an override entry.
    private Object adjustValue(int rowIndex, Object rawValue) throws Exception {
        ColumnDescriptor[] types = this.getColumns();
        if (types[rowIndex].getSqlType() != Types.VARCHAR) {
            return rawValue;
        } else {
            int[] flags = this.computeFlags();
            // A flagged column is returned as fetched; otherwise only a String goes through
            // StringUtil.trimTrailing and any other object is returned as it is.
            if (flags[rowIndex] > 0) {
                return rawValue;
            } else {
                return rawValue instanceof String ? StringUtil.trimTrailing((String) rawValue) : rawValue;
            }
        }
    }

    @Override
    public Object getObject(int rowIndex) throws Exception {
        // adjustValue uses the rowIndex argument as the index into the descriptor and flag arrays.
        Object value = this.source.getObject(rowIndex);
        return this.adjustValue(rowIndex, value);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) throws Exception {
        Object value = this.source.getValueAt(rowIndex, columnIndex);
        return this.adjustValue(rowIndex, value);
    }

    @Override
    public int getColumnCount() {
        return this.source.getColumnCount();
    }

    @Override
    public int getRowCount() throws Exception {
        return this.source.getRowCount();
    }

    @Override
    public void setListener(RowCursorListener listener) {
        this.source.setListener(listener);
    }
}
