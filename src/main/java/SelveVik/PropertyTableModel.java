package SelveVik;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;

/**
 * The table model of a TreeGridTable: one row per visible row of its tree, the tree in the first
 * column and the parameter value in the second. The column classes are the keys under which the
 * table registers the renderers and editors of each column.
 */
class PropertyTableModel extends AbstractTableModel implements TreeExpansionListener, TreeSelectionListener {
    private final TreeGridTable table;
    private final RowTable tree;
    private StatusCallback listener;

    public PropertyTableModel(TreeGridTable table, RowTable tree) {
        this.table = table;
        this.tree = tree;
        tree.addTreeExpansionListener(this);
        tree.addTreeSelectionListener(this);
    }

    /**
     * The listener is told the key of each parameter row selected (ok = false), or the name of a
     * group row (true: no property to describe).
     */
    public void setListener(StatusCallback listener) {
        this.listener = listener;
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public int getRowCount() {
        return tree.getRowCount();
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return column == 0 ? ParameterTreeModel.class : ValueCellEditor.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        return column == 0 ? table.getValue(row) : table.getRecord(row);
    }

    /**
     * The tree column counts as editable so its editor passes clicks on to the tree; values are
     * stored by the cell filter, not through setValueAt.
     */
    @Override
    public boolean isCellEditable(int row, int column) {
        return column == 0 || table.getValue(row) instanceof ParameterTreeModel.ParameterNode;
    }

    /**
     * refresh collapses or expands the group on the lead row, so the group toggled is selected
     * first.
     */
    @Override
    public void treeExpanded(TreeExpansionEvent event) {
        tree.setSelectionPath(event.getPath());
        table.refresh(true);
    }

    @Override
    public void treeCollapsed(TreeExpansionEvent event) {
        tree.setSelectionPath(event.getPath());
        table.refresh(false);
    }

    @Override
    public void valueChanged(TreeSelectionEvent event) {
        TreePath path = event.getNewLeadSelectionPath();
        if (listener == null || path == null) {
            return;
        }

        Object node = path.getLastPathComponent();
        if (node instanceof ParameterTreeModel.ParameterNode) {
            listener.onEvent(false, ((ParameterTreeModel.ParameterNode) node).key);
        } else {
            listener.onEvent(true, String.valueOf(node));
        }
    }
}
