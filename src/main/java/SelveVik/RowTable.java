package SelveVik;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreeModel;

/**
 * The tree of the first column of a TreeGridTable. It is one tree as tall as the whole table,
 * drawn in each cell of the column shifted up to the row being rendered, so the group handles and
 * names line up with the value column.
 */
class RowTable extends JTree implements TableCellRenderer {
    private final TreeGridTable table;
    private int visibleRow;

    public RowTable(TreeGridTable table) {
        super((TreeModel) null);
        this.table = table;
    }

    /**
     * Runs after setModel: the root is hidden and every group starts expanded, as the model's
     * groups start not collapsed.
     */
    public void initComponents() {
        setRootVisible(false);
        setShowsRootHandles(true);
        setCellRenderer(new ColoredTreeCellRenderer(table));
        for (int i = 0; i < getRowCount(); i++) {
            expandRow(i);
        }
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // The look and feel resets the row height; the table's rows set it (null while the
        // JTree constructor runs).
        if (table != null) {
            setRowHeight(table.getRowHeight());
        }
    }

    /**
     * The tree always takes the table's full height; paint moves it to the rendered row.
     */
    @Override
    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, 0, w, table.getHeight());
    }

    @Override
    public void paint(Graphics g) {
        g.translate(0, -visibleRow * getRowHeight());
        super.paint(g);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        visibleRow = row;
        return this;
    }
}
