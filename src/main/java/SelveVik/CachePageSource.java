package SelveVik;

import java.sql.Types;

/**
 * Result set wrapper that adds the _cdatasync_ columns to the source columns.
 *
 */
class CachePageSource
        implements ResultRowCursor {
    /** source result set wrapping.*/
    private ResultRowCursor source;

    /** columns.*/
    private ColumnDescriptor[] columns;

    /** column mapping.*/
    private int[] columnMap;

    /** _cdatasync_active ordinal.*/
    private int activeIndex;

    /** _cdatasync_start ordinal.*/
    private int startIndex;

    /** _cdatasync_end ordinal.*/
    private int endIndex;

    /** _cdatasync_operation ordinal.*/
    private int operationIndex;

    /** _cdatasync_version ordinal.*/
    private int versionIndex;

    /** first key column ordinal.*/
    private int keyIndex;

    /** whether to add the _cdatasync_operation and _cdatasync_version columns.*/
    private boolean withVersion;

    /** insert only row addition.*/
    private boolean insertOnly = false;

    /** whether to add the _cdatasync_ columns for auto-sync.*/
    private boolean syncMode = false;

    /** cache version.*/
    private String versionText = null;

    /** Create a new instance of this class.
     * @param source underlying source to wrap
     * @param withVersion whether to add the _cdatasync_operation and _cdatasync_version columns
     * @param firstColumn the name of the first user-specified column
     * @param caseSensitive whether to match column names case sensitively
     * @param insertOnly insert only row addition
     * @param syncMode Whether to add the _cdatasync_ columns for auto-sync.
     * @throws Exception an error has occurred
     */

    public CachePageSource(final ResultRowCursor source,
                           final boolean withVersion,
                           final String firstColumn,
                           final boolean caseSensitive,
                           final boolean insertOnly,
                           final boolean syncMode)
            throws Exception {
        // All generated column ordinals start at -1 so getValue matches none of them until
        // getColumns assigns them.
        super();
        this.source = source;
        activeIndex = -1;
        startIndex = -1;
        endIndex = -1;
        operationIndex = -1;
        versionIndex = -1;
        keyIndex = -1;
        this.withVersion = withVersion;
        this.insertOnly = insertOnly;
        this.syncMode = syncMode;
        // keyIndex is the source position of the named first column, or -1 if no column matches.
        keyIndex = findColumnIndex(this.source.getColumns(), firstColumn, caseSensitive);
    }

    /**
     * Delegates to the source.
     * {@inheritDoc}
     */
    @Override
    public boolean moveToPrevious()
            throws Exception {
        return source.moveToPrevious();
    }

    /**
     * Delegates to the source.
     * {@inheritDoc}
     */
    @Override
    public boolean isAfterLast()
            throws Exception {
        return source.isAfterLast();
    }

    /**
     * Delegates to the source.
     * {@inheritDoc}
     */
    @Override
    public boolean moveToPosition(final int type)
             throws Exception {
        return source.moveToPosition(type);
    }

    /**
     * Close.
     * {@inheritDoc}
     */
    @Override
    public void close()
            throws Exception {
        // Clearing columns makes a later getColumns call rebuild the column list.
        source.close();
        columns = null;
    }

    /**
     * Build column definition, creating _cdatasync_ columns if necessary.
     *
     * @return column definition
     * @throws Exception an error has occurred
     */
    @Override
    public ColumnDescriptor[] getColumns()
            throws Exception {
        // The column list is built lazily once, and getValue relies on the ordinals set here, so
        // getColumns must be called before reading values.
        if (columns == null) {
            ColumnDescriptor[] sourceColumns = source.getColumns();
            ColumnDescriptor[] newColumns = null;
            int copyCount = 0;
            // Sync mode and plain mode add three columns; version mode without insert-only adds
            // five, the three plain columns followed by operation and version.
            if (syncMode) {
                newColumns = new ColumnDescriptor[sourceColumns.length + 3];
                columnMap = new int[sourceColumns.length + 3];
            } else if (withVersion && !insertOnly) {
                newColumns = new ColumnDescriptor[sourceColumns.length + 5];
                columnMap = new int[sourceColumns.length + 5];
            } else {
                newColumns = new ColumnDescriptor[sourceColumns.length + 3];
                columnMap = new int[sourceColumns.length + 3];
            }

            for (int i = 0; i < sourceColumns.length; i++) {
                // Update name and label if necessary
                if (sourceColumns[i].isKey()) {
                    // Key columns get a fresh definition that keeps only name, type and size.
                    newColumns[i] = new ResultColumnInfo(copyCount,
                            "", "", "", "",
                            sourceColumns[i].getName(),
                            sourceColumns[i].getName(),
                            sourceColumns[i].getDataType(),
                            sourceColumns[i].getSize(),
                            sourceColumns[i].getColumnSize(),
                            sourceColumns[i].getPrecision(),
                            sourceColumns[i].getScale(),
                            false, false, false, false, false,
                            false, false, null, null, null);
                    columnMap[i] = copyCount;
                    copyCount++;
                } else {
                    // Copies at copyCount, which always equals i here, so each source column keeps
                    // its position.
                    newColumns[copyCount] = sourceColumns[copyCount];
                    columnMap[i] = copyCount;
                    copyCount++;
                }
            }
            if (!syncMode || insertOnly) {
                ResultColumnInfo activeCol = new ResultColumnInfo(copyCount, "", "", "", "",
                        "_cdatasync_active",
                        "_cdatasync_active", Types.BOOLEAN, 0, 2,
                        0, 0, false, false, false, true, false, false, false, null, null, null);
                ResultColumnInfo startCol = new ResultColumnInfo(copyCount + 1, "",
                        "", "", "", "_cdatasync_start",
                        "_cdatasync_start", Types.TIMESTAMP, 0, 20,
                        0, 0, false, false, false, true, false, false, false, null, null, null);
                ResultColumnInfo endCol = new ResultColumnInfo(copyCount + 2, "", "", "", "",
                        "_cdatasync_end",
                        "_cdatasync_end", Types.TIMESTAMP, 0, 20,
                        0, 0, false, false, false, true, false, false, false, null, null, null);
                newColumns[copyCount] = activeCol;
                activeIndex = copyCount;
                columnMap[activeIndex] = copyCount;
                newColumns[copyCount + 1] = startCol;
                startIndex = copyCount + 1;
                columnMap[startIndex] = copyCount + 1;
                newColumns[copyCount + 2] = endCol;
                endIndex = copyCount + 2;
                columnMap[endIndex] = copyCount + 2;
                columns = newColumns;
            } else if (syncMode && !insertOnly) {
                ResultColumnInfo operationCol = new ResultColumnInfo(copyCount, "", "", "", "",
                        "_cdatasync_operation",
                        "_cdatasync_operation", Types.VARCHAR, 0, 100,
                        0, 0, false, false, false, true, false, false, false, null, null, null);
                ResultColumnInfo versionCol = new ResultColumnInfo(copyCount + 1, "", "", "", "",
                        "_cdatasync_version",
                        "_cdatasync_version", Types.VARCHAR, 0, 100,
                        0, 0, false, false, false, true, false, false, false, null, null, null);
                ResultColumnInfo startCol = new ResultColumnInfo(copyCount + 2, "", "", "", "",
                        "_cdatasync_start",
                        "_cdatasync_start", Types.TIMESTAMP, 0, 20,
                        0, 0, false, false, false, true, false, false, false, null, null, null);
                newColumns[copyCount] = operationCol;
                operationIndex = copyCount;
                columnMap[operationIndex] = copyCount;
                newColumns[copyCount + 1] = versionCol;
                versionIndex = copyCount + 1;
                columnMap[versionIndex] = copyCount + 1;
                newColumns[copyCount + 2] = startCol;
                startIndex = copyCount + 2;
                columnMap[startIndex] = copyCount + 2;
                columns = newColumns;
            }
            if (withVersion && !insertOnly && !syncMode) {
                ResultColumnInfo operationCol = new ResultColumnInfo(copyCount + 3, "", "", "", "",
                        "_cdatasync_operation",
                        "_cdatasync_operation", Types.VARCHAR, 0, 100,
                        0, 0, false, false, false, true, false, false, false, null, null, null);
                ResultColumnInfo versionCol = new ResultColumnInfo(copyCount + 4, "", "", "", "",
                        "_cdatasync_version",
                        "_cdatasync_version", Types.VARCHAR, 0, 100,
                        0, 0, false, false, false, true, false, false, false, null, null, null);
                newColumns[copyCount + 3] = operationCol;
                operationIndex = copyCount + 3;
                columnMap[operationIndex] = copyCount + 3;
                newColumns[copyCount + 4] = versionCol;
                versionIndex = copyCount + 4;
                columnMap[versionIndex] = copyCount + 4;
                columns = newColumns;
            }
        }
        return columns;
    }

    /**
     * Return value in column <code>i</code>.
     * {@inheritDoc}
     */
    @Override
    public Object getObject(final int i)
            throws Exception {
        ColumnDescriptor info = columns[i];
        return getValueAt(i, info.getDataType());
    }

    /**
     * Return value in column <code>i</code> for <code>javaType</code>.
     * {@inheritDoc}
     */
    @Override
    public Object getValueAt(final int i,
                            final int javaType)
            throws Exception {
        if (insertOnly) {
            if (i == activeIndex) {
                return true;
            }
            if (i == startIndex) {
                // In insert-only mode the start timestamp is the value from the first
                // user-specified column.
                return source.getValueAt(keyIndex, javaType);
            }
            if (i == endIndex) {
                return null;
            }
            return source.getValueAt(columnMap[i], javaType);
        } else {
            if (i == activeIndex) {
                return true;
            }
            if (i == startIndex) {
                // Outside insert-only mode each read of the start column returns the current time,
                // so two reads can differ.
                return DateTime.now();
            }
            if (i == endIndex) {
                return null;
            }
            if (i == operationIndex) {
                return "I";
            }
            if (i == versionIndex) {
                return this.versionText;
            }
            return source.getValueAt(columnMap[i], javaType);
        }
    }

    /**
     * Return number of columns.
     * {@inheritDoc}
     */
    @Override
    public int getColumnCount() {
        // Zero until getColumns has built the list.
        if (columns != null) {
            return columns.length;
        } else {
            return 0;
        }
    }

    /**
     * Return number of rows.
     * {@inheritDoc}
     */
    @Override
    public int getRowCount()
            throws Exception {
        return source.getRowCount();
    }

    /**
     * Delegate event listener.
     * {@inheritDoc}
     */
    @Override
    public void setListener(final RowCursorListener l) {
        source.setListener(l);
    }

    // Utilities Section

    /**
     * Return true if both values are considered equal, ignoring case
     * if <code>caseSensitive</code> is <code>false</code>.
     *
     * @param aValue first string
     * @param bValue second string
     * @param caseSensitive whether to compare the values case sensitively
     * @return true if both values are considered equal
     */
    public static boolean valuesMatch(final String aValue,
                                      final String bValue,
                                      final boolean caseSensitive) {
        if (caseSensitive) {
            if (aValue == null) {
                // In case-sensitive mode two nulls match.
                return bValue == null;
            } else {
                return aValue.equals(bValue);
            }
        } else {
            return StringUtil.equalsIgnoreCase(aValue, bValue);
        }
    }

    /**
     * Return index of the column matching <code>matchValue</code> in <code>sourceInfos</code>,
     * or -1 if there is none.
     */
    public static int findColumnIndex(final ColumnDescriptor[] sourceInfos,
                                      final String matchValue,
                                      final boolean caseSensitive) {
        int position = 0;
        for (ColumnDescriptor info : sourceInfos) {
            // The label is preferred over the name; a null label falls back to the name.
            if (info.getLabel() != null) {
                if (valuesMatch(matchValue, info.getLabel(), caseSensitive)) {
                    return position;
                }
            } else {
                if (valuesMatch(matchValue, info.getName(), caseSensitive)) {
                    return position;
                }
            }
            position++;
        }
        return -1;
    }
}
