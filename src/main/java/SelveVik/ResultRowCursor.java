package SelveVik;

/**
 * Forward-only cursor over the rows of a result: column metadata, typed reads of the current row
 * and a listener told when the cursor reaches its end.
 */
public interface ResultRowCursor {
    boolean moveToPrevious() throws Exception;

    boolean isAfterLast() throws Exception;

    boolean moveToPosition(int row) throws Exception;

    void close() throws Exception;

    ColumnDescriptor[] getColumns() throws Exception;

    Object getObject(int column) throws Exception;

    /**
     * Reads a column of the current row converted to the given data type.
     */
    Object getValueAt(int column, int dataType) throws Exception;

    int getColumnCount();

    int getRowCount() throws Exception;

    void setListener(RowCursorListener listener);
}
