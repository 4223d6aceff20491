package SelveVik;

import java.sql.Types;

/**
 * Reads one .dbf table of the data source for the query engine. The relation's table is opened
 * read-only through the connection's XbaseConnection with its deleted records hidden, and each
 * record is handed on in field order. Nothing is pushed down: filters, joins, sorting and counts
 * are left to the engine.
 */
class DataSourceTableReader extends QueryTableBase {
    private final XbaseConnection engine;
    private final QueryExecutionContext connection;
    private boolean rowsReturned = false;

    DataSourceTableReader(XbaseConnection engine, TableSource relation, JoinType joinType,
            QueryCancelFlag cancelFlag, QueryExecutionContext connection) {
        super(relation, joinType, cancelFlag, false, connection);
        this.engine = engine;
        this.connection = connection;
    }

    /**
     * The column description of one field of a table header. The type follows the field type of
     * the dBASE/FoxPro header: C character, N/F numeric, D date, T datetime, L logical, I integer,
     * B double, Y currency, M memo, P picture.
     */
    static ColumnDescriptor createColumnMetadata(String catalog, String schema, Dimensions field, int index,
            String name, String table, String tableAlias) {
        // The memo and picture columns report CHAR as their value type; their field type is
        // the column's key type.
        ValueType2 type = field instanceof RowBase.Column ? ((RowBase.Column) field).getMaxKey()
                : field.getValueType();
        String code = type == null ? "C" : type.toString();
        int width = field.getWidth();
        int decimals = field.getDecimalCount();
        int sqlType;
        int size = width;
        switch (code) {
            case "N":
                sqlType = Types.DECIMAL;
                break;
            case "F":
                // FloatParser reads the float field's values as Float.
                sqlType = Types.REAL;
                break;
            case "D":
                sqlType = Types.DATE;
                size = 10;
                break;
            case "T":
                sqlType = Types.TIMESTAMP;
                size = 23;
                break;
            case "L":
                sqlType = Types.BOOLEAN;
                size = 1;
                break;
            case "I":
                sqlType = Types.INTEGER;
                size = 10;
                break;
            case "B":
                sqlType = Types.DOUBLE;
                size = 15;
                break;
            case "Y":
                // Currency: a 64-bit integer scaled by 10,000.
                sqlType = Types.DECIMAL;
                size = 19;
                decimals = 4;
                break;
            case "M":
                sqlType = Types.LONGVARCHAR;
                size = Integer.MAX_VALUE;
                break;
            case "P":
                sqlType = Types.LONGVARBINARY;
                size = Integer.MAX_VALUE;
                break;
            default:
                sqlType = Types.VARCHAR;
                break;
        }
        // The tables are read-only and any field may be blank, so every column is nullable and
        // read-only. The sizes go as the other sources give them (SqliteDatabase): 0, the column
        // size, the length, then the decimal digits.
        return new ColumnDescriptor(index, catalog, schema, table, name, sqlType, 0, size, size, decimals,
                false, false, false, true, true, false, false,
                null, null, null);
    }

    @Override
    protected Object executeNested(SessionApi scope, TableSource relation, ColumnDescriptor[] leftColumns,
            ElementList leftValues, int visibility) throws Exception {
        return new TableCursor(relation.getName());
    }

    @Override
    protected ColumnDescriptor[] getColumns(Object cursor, SessionApi scope) throws Exception {
        return ((TableCursor) cursor).getColumns();
    }

    @Override
    protected void closeResult(Object cursor) throws Exception {
        if (cursor != null)
            ((TableCursor) cursor).close();
    }

    @Override
    protected void markReplaced(Object cursor) throws Exception {
        ((TableCursor) cursor).moveToPosition(DecomposedQueryCursor.initialIndex);
        rowsReturned = true;
    }

    /**
     * Steps to the next record and appends its values to the left row; null at the end.
     */
    @Override
    protected ElementList appendColumns(Object cursor, ElementList leftValues) throws Exception {
        TableCursor table = (TableCursor) cursor;
        if (table != null && rowsReturned && table.isAfterLast()) {
            ColumnDescriptor[] columns = table.getColumns();
            for (int x = 0; x < columns.length; x++)
                leftValues.insert(new NullableIntValue(table.getObject(x), columns[x].getDataType(), false));
            return leftValues;
        }
        rowsReturned = false;
        return null;
    }

    // No count is computed here: -1 leaves counting to the engine.
    @Override
    protected int fetchCount(Object cursor) throws Exception {
        return -1;
    }

    @Override
    protected int getFetchedCount(Object cursor) throws Exception {
        return -1;
    }

    @Override
    protected void attachListener(Object cursor, RowCursorListener listener) {
        ((TableCursor) cursor).setListener(listener);
    }

    /**
     * A forward cursor over the records of one table, in the engine's cursor form: moveToPosition with
     * the initial index rewinds, isAfterLast steps to the next record and tells whether there is
     * one.
     */
    class TableCursor implements ResultRowCursor {
        private SessionHandle dataSource;
        private DbfTableCursor table;
        private final ColumnDescriptor[] columns;
        private TableRow current = null;
        private boolean started = false;
        private RowCursorListener listener;

        TableCursor(String tableName) throws Exception {
            dataSource = engine.openDataSource(engine.getProperty("DataSource"));
            try {
                table = engine.openTable(dataSource, tableName, true);
                // Deleted records are hidden, as with SET DELETED ON.
                table.setReadOnly(true);
                TableRow header = table.getRow();
                columns = new ColumnDescriptor[header.size2()];
                int index = 0;
                for (Dimensions field : header) {
                    columns[index] = createColumnMetadata(engine.getCatalog(), engine.getSchema(), field, index,
                            field.getName(), tableName, tableName);
                    index++;
                }
            } catch (Exception e) {
                close();
                throw e;
            }
        }

        @Override
        public boolean moveToPrevious() throws Exception {
            return false;
        }

        @Override
        public boolean isAfterLast() throws Exception {
            if (table == null)
                return false;
            if (!started) {
                // rewind steps one record on, so the table is first put back before its first record
                ((RowSet) table).getCurrentRow().restoreRow(((RowSet) table).getCurrentRow().getOldRow());
                table.rewind();
                started = true;
            } else if (current != null) {
                table.moveNext();
            }
            // isAtEnd() is the table's end-of-file flag.
            if (table.isAtEnd()) {
                current = null;
                if (listener != null)
                    listener.accept(this);
                return false;
            }
            current = table.fetchRow();
            return true;
        }

        @Override
        public boolean moveToPosition(int column) throws Exception {
            if (column == DecomposedQueryCursor.initialIndex) {
                started = false;
                current = null;
                return table != null;
            }
            return getObject(column) == null;
        }

        @Override
        public void close() throws Exception {
            engine.closeTable(table);
            table = null;
            engine.closeDataSource(dataSource);
            dataSource = null;
            current = null;
        }

        @Override
        public ColumnDescriptor[] getColumns() throws Exception {
            return columns;
        }

        @Override
        public Object getObject(int column) throws Exception {
            return current == null ? null : current.getColumn(column).getValue();
        }

        @Override
        public Object getValueAt(int column, int dataType) throws Exception {
            return DecomposedQueryCursor.convertCell(getObject(column), column, dataType, columns, connection.getResultSet(true));
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public int getRowCount() throws Exception {
            // Unknown until the table is read: the header's record count includes deleted records.
            return -1;
        }

        @Override
        public void setListener(RowCursorListener listener) {
            this.listener = listener;
        }
    }
}
