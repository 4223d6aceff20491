/*
 * The constructor turns every row frame into an array of converted values, taking column names
 * from the column list and column types from the first frame. Navigation is forward only:
 * isAfterLast advances the position and reports whether a row is there, and moveToPosition(-1) is
 * the only way back to the start. Reads then index into the current row.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * In-memory cursor over rows that are already held as node lists.
 * Primary is a CloneableList of NamedColumns, secondary is the row nodes.
 */
public class ResultSetCursor implements ResultRowCursor {

    // -------------------------------------------------------------------------
    // Static factory methods
    // -------------------------------------------------------------------------

    /**
     * Creates a ResultRowCursor from a NameSpecPair.
     * Primary is the column list; secondary is the row nodes.
     */
    public static ResultRowCursor create(NameSpecPair pair) {
        // Every frame is converted right away in the constructor, not as the cursor moves.
        return new ResultSetCursor(pair.getPrimary(), pair.getSecondary());
    }

    // -------------------------------------------------------------------------
    // State
    // -------------------------------------------------------------------------

    private List<Object[]> rows;
    private final CloneableList<AbstractNode> columns;
    private int rowIndex = -1;   // -1 = before first row
    /**
     * Built from the first frame and used to convert the values of every row.
     */
    private ColumnDescriptor[] columnMeta;
    private final ConvertingValueAccessor converter = new ConvertingValueAccessor();

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private ResultSetCursor(CloneableList<AbstractNode> columnNodes, CloneableList<AbstractNode> frames) {
        // With no column list every column gets a default name such as Column0.
        this.columns = columnNodes != null ? columnNodes : new CloneableList<AbstractNode>();
        buildRows(frames);
    }

    @SuppressWarnings("unchecked")
    private void buildRows(CloneableList<AbstractNode> raw) {
        // raw must be non-null, since its size is read at once.
        this.rows = new ArrayList<>(raw.size());
        for (int i = 0; i < raw.size(); i++) {
            AbstractNode frame = raw.get(i);
            Object[] row = null;
            if (frame instanceof NodeSequence) {
                NodeSequence seq = (NodeSequence) frame;
                AbstractNode[] fields = seq.getItems();
                row = new Object[fields.length];
                // The first frame fixes the column count, names and types.
                if (i == 0) {
                    this.columnMeta = new ColumnDescriptor[fields.length];
                }
                for (int j = 0; j < fields.length; j++) {
                    AbstractNode field = fields[j];
                    if (i == 0) {
                        int type = field.getValue().getSqlType();
                        String name = "Column" + j; // default name
                        // Labels come from the column list by position, and its entries are cast
                        // to NamedColumn.
                        if (j < this.columns.size()) name = ((NamedColumn) this.columns.get(j)).getLabel();
                        this.columnMeta[j] = ResultColumnInfo.fromBase(j, null, null, name, name, new ColumnDescriptor(name, type, j));
                    }
                    Object rawValue = field.getValue().getValue();
                    try {
                        // A value that fails to convert stays null, and the build goes on.
                        row[j] = converter.readIndexed(rawValue, columnMeta[j].getDataType(), columnMeta[j].getScale(), "");
                    } catch (Exception e) {
                    }
                }
            } else if (frame != null) {
                // A frame that is not a sequence becomes a one-column row.
                if (i == 0) {
                    String name = "Column0"; // default name
                    if (columns.size() > 0) name = ((NamedColumn) this.columns.get(0)).getLabel();
                    this.columnMeta = new ColumnDescriptor[]{
                            ResultColumnInfo.fromBase(0, null, null, name, name, new ColumnDescriptor(name, frame.getValue().getSqlType(), 0))
                    };
                }
                row = new Object[1];
                Object rawValue = frame.getValue().getValue();
                try {
                    row[0] = converter.readIndexed(rawValue, columnMeta[0].getDataType(), columnMeta[0].getScale(), "");
                } catch (Exception e) {
                }
            }
            rows.add(row);
        }

    }

    // -------------------------------------------------------------------------
    // ResultRowCursor -- forward navigation
    // -------------------------------------------------------------------------

    @Override
    public boolean moveToPrevious() throws Exception {
        return false;
    }

    @Override
    public boolean isAfterLast() throws Exception {
        // Works as a next call, advancing first and then checking: with two rows, calls return
        // true, true, then false.
        rowIndex++;
        return rowIndex < rows.size();
    }

    @Override
    public boolean moveToPosition(int columnIndex) throws Exception {
        // Only -1, the before-first position, is handled; any other index returns false without
        // moving.
        if (columnIndex == -1) {
            rowIndex = -1;
            return true;
        }
        return false;
    }

    // -------------------------------------------------------------------------
    // ResultRowCursor -- data access
    // -------------------------------------------------------------------------

    @Override
    public void close() throws Exception {
    }

    @Override
    public ColumnDescriptor[] getColumns() throws Exception {
        return columnMeta;
    }

    @Override
    public Object getObject(int columnIndex) throws Exception {
        // Out-of-range columns give null; rowIndex must already point at a row, so isAfterLast
        // must have returned true first.
        if (columnIndex < 0 || columnIndex >= getColumnCount()) return null;
        Object[] current = rows.get(rowIndex);
        return current[columnIndex];
    }

    @Override
    public Object getValueAt(int columnIndex, int columnIndex2) throws Exception {
        // Same as getObject; the second index is not used.
        if (columnIndex < 0 || columnIndex >= getColumnCount()) return null;
        Object[] current = rows.get(rowIndex);
        return current[columnIndex];
    }

    @Override
    public int getColumnCount() {
        return columnMeta.length;
    }

    @Override
    public int getRowCount() throws Exception {
        // -1 means the row count is not reported.
        return -1;
    }

    @Override
    public void setListener(RowCursorListener target) {
    }
}
