/*
 * Stands in for a query result with one row of one VARCHAR column "id" holding "1", under the name
 * "#dummy". The static helpers test names against SqlTypes.isDummyName. isAfterLast advances
 * index, so the row is visited once until moveToPosition(-1) rewinds it.
 */
package SelveVik;

import java.sql.Types;

/**
 * 虚拟阅读器
 *
 */
public class DummyReader implements ResultRowCursor {
    private Object[] data;
    private int index = -1;
    private ColumnDescriptor[] columns;

    public static DummyReader create() {
        DummyReader reader = new DummyReader();
        return reader;
    }

    private DummyReader() {
        data = new Object[1];
        // The row is an Object[] stored inside data, which getObject and getValueAt unwrap.
        data[0] = new Object[]{"1"};

        ColumnDescriptor col = new ColumnDescriptor("id", Types.VARCHAR, 0);
        columns = new ColumnDescriptor[]{ResultColumnInfo.fromBase(0, "#dummy", "#dummy", "id", "id", col)};
    }

    // 判断实体名称是否为虚拟名称
    public static boolean isEmptyValue(TableSource object) {
        return isEmpty(object.getName());
    }

    // 判断字符串是否为虚拟名称
    public static boolean isEmpty(String value) {
        return SqlTypes.isDummyName(value);
    }

    public static ResultRowCursor createDefault() {
        return create();
    }

    @Override
    public boolean moveToPrevious() throws Exception {
        // Always reports no rows, so callers reading by moveToPrevious see an empty result.
        return false;
    }

    @Override
    public boolean isAfterLast() throws Exception {
        // Increments before comparing, so the first call moves index from -1 to 0 and returns
        // true, and later calls return false.
        return ++index == 0;
    }

    @Override
    public boolean moveToPosition(int i) throws Exception {
        // Only -1 is accepted; it rewinds so that the next isAfterLast returns true again.
        if (i == -1) {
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
    public Object getObject(int columnIndex) throws Exception {
        // Any in-range column reads the single row, and out-of-range indexes give null.
        return columnIndex >= 0 && columnIndex < getColumnCount() ? ((Object[]) data[0])[columnIndex] : null;
    }

    @Override
    public Object getValueAt(int columnIndex, int rowIndex) throws Exception {
        // rowIndex is ignored, so every row index reads the same single row.
        return columnIndex >= 0 && columnIndex < getColumnCount() ? ((Object[]) data[0])[columnIndex] : null;
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public int getRowCount() throws Exception {
        return -1;
    }

    @Override
    public void setListener(RowCursorListener listener) {
        // Do nothing
    }
}
