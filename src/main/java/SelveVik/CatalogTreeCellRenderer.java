/*
 * Renders catalog tree nodes with an icon chosen by the node's user object: catalog, schema, table
 * or view. The default renderer first sets the text and selection look, then the icon is swapped.
 * Icons are loaded lazily through ConnectionDialog.loadIcon and kept in fields once loaded. A node
 * whose user object matches none of the four types keeps the default icon.
 */
package SelveVik;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Displays catalog tree nodes. This class will determine which icon to display.
 */
class CatalogTreeCellRenderer
    extends DefaultTreeCellRenderer
{
    private ImageIcon catalogIcon;
    private ImageIcon schemaIcon; 
    private ImageIcon tableIcon;
    private ImageIcon viewIcon;
        
    @Override
    public Component getTreeCellRendererComponent(
        final JTree tree, 
        final Object value,
        final boolean sel,
        final boolean expanded,
        final boolean leaf,
        final int row,
        final boolean hasFocus) 
    {
        // The super call configures this label's text, colors and default icon; the branches below
        // only replace the icon.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        if (value instanceof DefaultMutableTreeNode)
        {
            final DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
            if (node.getUserObject() instanceof NamedValue)
            {
                if (catalogIcon == null)
                {
                    catalogIcon = ConnectionDialog.loadIcon("/resources/catalog.png");
                }
                setIcon(catalogIcon);
            }
            else
            if (node.getUserObject() instanceof SchemaNode)
            {
                if (schemaIcon == null)
                {
                    schemaIcon = ConnectionDialog.loadIcon("/resources/schema.png");
                }
                setIcon(schemaIcon);
            }
            else
            if (node.getUserObject() instanceof TableInfo)
            {
                if (tableIcon == null)
                {
                    tableIcon = ConnectionDialog.loadIcon("/resources/table.png");
                }
                if (viewIcon == null)
                {
                    viewIcon = ConnectionDialog.loadIcon("/resources/view.png");
                }
                // Only a table type equal to TABLE, ignoring case, shows the table icon; any other
                // type, such as VIEW, shows the view icon, which is why both icons are loaded in
                // this branch.
                if (((TableInfo)node.getUserObject()).getTableType().equalsIgnoreCase("TABLE"))
                {
                    setIcon(tableIcon);
                }
                else
                {
                    setIcon(viewIcon);
                }
            }
            else
            if (node.getUserObject() instanceof ViewInfo)
            {
                if (viewIcon == null)
                {
                    viewIcon = ConnectionDialog.loadIcon("/resources/view.png");
                }
                setIcon(viewIcon);
            }
        }
        // The renderer itself is the returned component, reused for every cell.
        return this;
    }
} // class CatalogTreeCellRenderer
