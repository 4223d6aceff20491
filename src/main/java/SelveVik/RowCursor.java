/*
 * In-memory cursor over rows added with addRow, whose position starts before the first row.
 * isAfterLast moves the position forward and returns false once it sits on the last row, and
 * moveToPrevious steps back as far as the first row. getValueAt converts a value through the
 * DatabaseValueConverter when the requested type differs from the column's declared type.
 */
package SelveVik;

import java.util.ArrayList;

class RowCursor implements ResultRowCursor
{
    private ArrayList<Object[]> rows = new ArrayList<Object[]>();
    /**
     * -1 means the cursor is before the first row; getObject and getColumnCount need a position
     * from 0 up.
     */
    private int rowIndex = -1;
    private ColumnDescriptor[] columns;
    private DatabaseValueConverter converter;

    public RowCursor(ColumnDescriptor[] columns, DatabaseValueConverter converter)
    {
        this.columns = columns;
        this.converter = converter;
    }
    
    public void addRow(Object[] row)
    {
        rows.add(row);
    }

    @Override
    public boolean moveToPrevious() throws Exception
    {
        // Stops at zero (or before the first row); isAfterLast moves the index up and stops at the
        // last row.
        if (rowIndex <= 0)
            return false;

        --rowIndex;

        return true;
    }

    @Override
    public boolean isAfterLast() throws Exception
    {
        // With rows a, b and c, three calls from -1 move to 0, 1 and 2 and return true, and a
        // fourth call returns false and leaves the cursor on c. With no rows the first call
        // returns false and the position stays at -1.
        if (rowIndex == (rows.size() - 1))
            return false;

        ++rowIndex;

        return true;
    }

    @Override
    public boolean moveToPosition(int columnOffset) throws Exception
    {
        // Only reports whether the offset is below the current position; the position does not
        // move.
        return (columnOffset >= 0 && columnOffset < rowIndex);
    }

    @Override
    public void close() throws Exception
    {
        // Resets the position to before the first row and drops every row.
        rowIndex = -1;
        rows = new ArrayList<Object[]>();
    }

    @Override
    public ColumnDescriptor[] getColumns() throws Exception
    {
        return columns;
    }

    @Override
    public Object getObject(int columnOffset) throws Exception
    {
        return rows.get(rowIndex)[columnOffset];
    }

    @Override
    public Object getValueAt(int columnOffset, int dataType) throws Exception
    {
        Object result = rows.get(rowIndex)[columnOffset];
        
        if (result == null)
            return result;

        // Nulls, and values whose requested type equals the column's declared type, are returned
        // as stored. Other values go through the converter as their string form, together with the
        // column's scale.
        if (dataType == columns[columnOffset].getDataType())
            return result;

        int nullable = columns[columnOffset].getScale();

        return converter.convert(
            (Object) String.valueOf(result), dataType, nullable);
    }

    @Override
    public int getColumnCount()
    {
        // Counts the values in the current row, so the cursor must be on a valid row.
        return rows.get(rowIndex).length;
    }

    @Override
    public int getRowCount() throws Exception
    {
        // Reports -1 instead of the number of rows held.
        return -1;
    }

    @Override
    public void setListener(RowCursorListener listener)
    {
        //do nothing.
    }    
}
