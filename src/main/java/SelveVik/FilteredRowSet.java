package SelveVik;

import java.util.ArrayList;

/**
 * Filtered rowset.
 */
class FilteredRowSet
        implements ResultRowCursor {
    private final ResultRowCursor delegate;
    private final ColumnList metaData;
    private ConnectionLogger listener;
    private ColumnDescriptor[] columns;
    private int[] columnIndexes;

    private final String[] hiddenColumns;

    /**
     * Constructor.
     *
     * @param dlg             Delegate cursor.
     * @param metaData        Metadata of the original query.
     * @param hiddenColumns   Columns that are passed through without filtering.
     * @param listener Listener.
     */
    public FilteredRowSet(ResultRowCursor dlg, ColumnList metaData, String[] hiddenColumns,
            ConnectionLogger listener) {
        delegate = dlg;
        this.metaData = metaData;
        this.hiddenColumns = hiddenColumns;
        this.listener = listener;
    }

    /**
     * Steps back to the previous row.
     *
     * @return true if success.
     */
    @Override
    public boolean moveToPrevious()
            throws Exception {
        return delegate.moveToPrevious();
    }

    /**
     * Returns true if cursor is after last row.
     *
     * @return Status.
     */
    @Override
    public boolean isAfterLast()
            throws Exception {
        return delegate.isAfterLast();
    }

    /**
     * Moves the delegate to the given position, mapped through columnIndexes.
     *
     * @param colIdx Position.
     * @return Whether it moved.
     */
    @Override
    public boolean moveToPosition(int colIdx)
            throws Exception {
        return delegate.moveToPosition(columnIndexes[colIdx]);
    }

    /**
     * Close the cursor.
     */
    @Override
    public void close() throws Exception {
        delegate.close();
    }

    /**
     * Get column metadata.
     *
     * @return Column metadata.
     */
    @Override
    public ColumnDescriptor[] getColumns()
            throws Exception {
        // Built once and cached; getObject and getValueAt need columnIndexes, so getColumns must
        // be called before them.
        if (columns != null) {
            return columns;
        }
        ColumnDescriptor[] delegateCols = delegate.getColumns();
        ArrayList<ColumnDescriptor> newCols = new ArrayList<>();
        ArrayList<Integer> newColIdxs = new ArrayList<>();

        for (int idx = 0; idx < delegateCols.length; idx++) {
            ColumnDescriptor col = delegateCols[idx];

            // Flagged and listed columns are kept unchanged. The system flag is IsOwnedByDB.
            if (col.isOwnedByDb() || StringUtil.containsLike(hiddenColumns, col.getColumnName())) {
                newCols.add(col);
                newColIdxs.add(idx);
                continue;
            }
            // Skip pseudo columns.
            boolean isPseudo = false;

            // A column the metadata does not know is treated as not pseudo.
            try {
                isPseudo = StringUtil.parseBooleanStrict(metaData.getColumn(col.getColumnName()).getProperty("IsPseudoColumn"), false);
            } catch (CodedException2 ignored) {
            }
            if (isPseudo) {
                if (listener != null) {
                    listener.logMessage(5, Messages.DEFAULT_CATEGORY,
                            "Discard the pseudo column: " + col.getColumnName());
                }
                continue;
            }
            // Copy wildcard (IsDbGenerated) columns with the wildcard flag cleared.
            if (col.isDbGenerated()) {
                // Rebuilt with the wildcard flag false; the type name stays in the properties.
                newCols.add(new ResultColumnInfo(col.getOrdinal(), col.getCatalog(), col.getSchema(),
                        col.getTable(), col.getTableAlias(), col.getColumnName(), col.getColumnAlias(),
                        col.getDataType(), col.getSize(), col.getColumnSize(), col.getPrecision(),
                        col.getScale(), false, col.isOwnedByDb(), col.isHidden(), col.isNullable(),
                        col.isReadonly(), col.isPrimaryKey(), col.isAutoIncrement(),
                        col.getRemarks(), col.getDefaultValue(),
                        NameValueUtil.toPairs((StringLookup) col)));
                newColIdxs.add(idx);
                continue;
            }
            newCols.add(col);
            newColIdxs.add(idx);
        }
        columns = newCols.toArray(new ColumnDescriptor[0]);
        // Maps each visible position to its delegate index; e.g. if delegate column 1 is pseudo,
        // position 1 maps to index 2.
        columnIndexes = new int[newColIdxs.size()];

        for (int idx = 0; idx < newColIdxs.size(); idx++) {
            columnIndexes[idx] = newColIdxs.get(idx);
        }
        return columns;
    }

    /**
     * Get column count.
     *
     * @return Column count.
     */
    @Override
    public int getColumnCount() {
        // Reports 0 until getColumns has been called.
        if (columns != null) {
            return columns.length;
        } else {
            return 0;
        }
    }

    /**
     * Get row count.
     *
     * @return Row count.
     */
    @Override
    public int getRowCount()
            throws Exception {
        return delegate.getRowCount();
    }

    /**
     * Get value at col index.
     *
     * @param col Column index.
     * @return Value.
     */
    @Override
    public Object getObject(int col)
            throws Exception {
        // col is a filtered position and is translated to the delegate's index.
        int colIdxFilt = columnIndexes[col];

        return delegate.getObject(colIdxFilt);
    }

    /**
     * Get a value of the given column.
     *
     * @param colIdx Column index.
     * @param index  Index passed on to the delegate.
     * @return Value.
     */
    @Override
    public Object getValueAt(int colIdx, int index)
            throws Exception {
        int colIdxFilt = columnIndexes[colIdx];

        return delegate.getValueAt(colIdxFilt, index);
    }

    @Override
    public void setListener(RowCursorListener listener) {
        delegate.setListener(listener);
    }
}
