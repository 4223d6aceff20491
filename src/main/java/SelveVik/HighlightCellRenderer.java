/*
 * Swing cell renderer for a TreeGridTable that paints rows holding a
 * ParameterTreeModel.ParameterGroup light grey and never draws them as selected, while other rows
 * use the table background.
 */
package SelveVik;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders group rows with a grey, unselected background.
 */
class HighlightCellRenderer extends DefaultTableCellRenderer {

    private TreeGridTable columnModel;

    /**
     * Constructor
     */
    public HighlightCellRenderer(TreeGridTable columnModel) {
        super();
        this.columnModel = columnModel;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, final int row,
            final int column) {
        if (columnModel.getValue(row) instanceof ParameterTreeModel.ParameterGroup) {
            setBackground(new Color(245, 245, 245));
            // Cleared so the selection colour cannot cover the grey.
            isSelected = false;
        } else {
            // Reset on each call because the one renderer is reused for every cell.
            setBackground(table.getBackground());
        }

        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
}

// EOF
