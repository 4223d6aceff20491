/*
 * Shows a list of ParamDescriptor objects as a two-column Swing table. Column 0 shows each item's
 * display name and column 1 its value. Only column 1 accepts edits, and setValueAt writes them
 * straight back into the item. The list is held by reference, not copied.
 */
package SelveVik;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

class ItemTableModel extends AbstractTableModel {
    private final ArrayList<ParamDescriptor> items;
    private final String[] columnNames = {"11", "111"};

    public ItemTableModel(ArrayList<ParamDescriptor> items) {
        this.items = items;
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        return items.size();
    }

    @Override
    public String getColumnName(int columnIndex) {
        return columnNames[columnIndex];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        ParamDescriptor node = items.get(rowIndex);

        if (columnIndex == 0) {
            return node.getDisplayName();
        }

        if (columnIndex == 1) {
            return node.getValue();
        }

        // Any column index other than 0 or 1 yields null.
        return null;

    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        if (columnIndex == 1) {   //Only the second column is editable
            return true;
        }

        return false;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if (columnIndex == 1) {
            ParamDescriptor node = items.get(rowIndex);
            node.setValue(aValue);
        }
    }

    public Object getItem(int rowIndex) {
        return items.get(rowIndex);
    }

}
