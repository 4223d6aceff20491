/*
 * Tree cell renderer that colors each row by the value rowSource holds at that row index. Rows
 * holding a ParameterGroup get a light gray background and the tree's foreground, whether selected
 * or not. Other rows use the tree's colors when unselected and the look-and-feel table selection
 * colors when selected.
 */
package SelveVik;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

class ColoredTreeCellRenderer extends DefaultTreeCellRenderer {

    public TreeGridTable rowSource;

    ColoredTreeCellRenderer(TreeGridTable rowSource) {
        this.rowSource = rowSource;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree,
            Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {

        // The same renderer instance draws every row, so all four colors are set on each call;
        // otherwise colors set for one row would carry over to the next.
        if (rowSource.getValue(row) instanceof ParameterTreeModel.ParameterGroup) {
            setTextSelectionColor(tree.getForeground());
            setTextNonSelectionColor(tree.getForeground());
            // Selected and unselected use the same gray, so group rows show no selection
            // highlight.
            setBackgroundSelectionColor(new Color(245, 245, 245));
            setBackgroundNonSelectionColor(new Color(245, 245, 245));
        } else {
            setTextNonSelectionColor(tree.getForeground());
            setBackgroundNonSelectionColor(tree.getBackground());
            setTextSelectionColor(UIManager.getColor("Table.selectionForeground"));
            setBackgroundSelectionColor(UIManager.getColor("Table.selectionBackground"));
        }

        // The superclass reads the colors set above when it configures the returned component.
        return super.getTreeCellRendererComponent(tree, value, selected,
                expanded, leaf, row, hasFocus);
    }
}
