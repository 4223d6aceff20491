package SelveVik;

import java.util.List;
import java.sql.Types;

/**
 * Cursor over a single row whose column values are read from the property map of a node.
 *
 * <p>If <code>useDefault</code> is set to <code>true</code>, then missing columns get a default value
 * instead of the null value.
 */
class ListRowCursor implements ResultRowCursor {

    /**
     * -1 means before the single row; isAfterLast moves it to 0 once.
     */
    private int index = -1;
    private ColumnDescriptor[] columns;
    private TreeNode2[] values;
    private FluentOptionBuilder[] keys;
    private boolean useDefault;

    public static FluentOptionBuilder createColumn(TreeNode2 dataType) {
        FluentOptionBuilder column = AbstractCompositeFilter.create(true, "", null, new int[] { 1 }, new int[] { 1 });
        column.insert(dataType);
        return column;
    }

    public ListRowCursor(ColumnDescriptor[] columns, List<String> names, boolean useDefault) {
        this.columns = columns;
        // Values are indexed by column position; names must have at least columns.length entries.
        this.values = new TreeNode2[columns.length];
        this.keys = new FluentOptionBuilder[columns.length];
        for (int i = 0; i < columns.length; ++i) {
            keys[i] = createColumn(new NullableIntValue(names.get(i), Types.VARCHAR, false));
        }
        this.useDefault = useDefault;
    }

    /**
     * Loads a row of data.
     *
     * @param row Node containing the column data in its property map.
     */
    public void loadRow(TreeNode2 row) {
        PutIfAbsentMap data = (PutIfAbsentMap)row.getData();
        for (int i = 0; i < columns.length; ++i) {
            // Only the first value stored under a key is used.
            if (data.containsKey(keys[i])) {
                values[i] = data.get(keys[i]).elementAt(0);
            } else {
                // Missing columns get a zero-like default or the null marker, depending on
                // useDefault.
                values[i] = useDefault ? StatusCode.ZERO_FOUR : StatusCode.NULL_VALUE;
            }
        }
        // Rewinds so the newly loaded row can be stepped onto again.
        index = -1;
    }

    @Override
    public boolean moveToPrevious() throws Exception {
        return false;
    }

    @Override
    public boolean isAfterLast() throws Exception {
        // Returns true exactly once per loaded row, and is used as the step to the row.
        if (index + 1 > 0) {
            return false;
        }
        ++index;
        return true;
    }

    @Override
    public boolean moveToPosition(int column) throws Exception {
        // Row -1 is a rewind request (before the first row).
        if (column == -1) {
            index = -1;
            return true;
        }
        return false;
    }

    @Override
    public void close() throws Exception {

    }

    @Override
    public ColumnDescriptor[] getColumns() throws Exception {
        return columns;
    }

    @Override
    public Object getObject(int column) throws Exception {
        if (column < 0 || column >= columns.length) {
            return null;
        }

        return values[column];
    }

    @Override
    public Object getValueAt(int column, int dataType) throws Exception {
        return getObject(column);
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public int getRowCount() throws Exception {
        return 0;
    }

    @Override
    public void setListener(RowCursorListener listener) {

    }

}
