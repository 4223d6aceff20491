/*
 * A Swing table cell editor for the parameter rows of a tree grid. For each edit it picks a
 * component by the row's ParameterNode and keeps the resulting editor as activeEditor. It then
 * commits the typed or chosen text through commitValue, which passes the node's key and value to
 * the value listener. Commits come from Enter in a text or password field, from focus loss, from
 * the multiline editor's action, or from a combo box calling accept. Listeners registered here are
 * told when editing stops, and cancelling does nothing.
 */
package SelveVik;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;

import SelveVik.ParameterTreeModel.ParameterNode;

class ValueCellEditor implements ValueConsumer, ActionListener, FocusListener,
        TableCellEditor {
    private TreeGridTable tableModel;
    private EventListenerList listeners;
    /**
     * Replaced on every getTableCellEditorComponent call and null until the first one, so
     * getCellEditorValue returns null before any edit.
     */
    private TableCellEditor activeEditor;
    /**
     * Receives committed values; while none is set, commits are dropped.
     */
    private CellFilter valueListener;

    public ValueCellEditor(TreeGridTable tableModel) {
        this.tableModel = tableModel;
        this.listeners = new EventListenerList();
    }

    public void setValueListener(CellFilter valueListener) {
        this.valueListener = valueListener;
    }

    public Object getCellEditorValue() {
        if (this.activeEditor != null) {
            return this.activeEditor.getCellEditorValue();
        } else {
            return null;
        }
    }

    public boolean isCellEditable(EventObject evt) {
        if (evt instanceof MouseEvent) {
            // Mouse events are forwarded to the table model, and every event is treated as
            // starting an edit.
            this.tableModel.dispatchMouse((MouseEvent) evt);
        }
        return true;
    }

    public boolean shouldSelectCell(EventObject evt) {
        return true;
    }

    public boolean stopCellEditing() {
        Object[] listenerArray = this.listeners.getListenerList();
        // EventListenerList stores class and listener in alternating slots, hence the step of 2
        // and the read at ii + 1.
        for (int ii = 0; ii < listenerArray.length; ii += 2) {
            if (listenerArray[ii] == CellEditorListener.class) {
                CellEditorListener l = (CellEditorListener) listenerArray[ii + 1];
                l.editingStopped(new ChangeEvent(this));
            }
        }
        return true;
    }

    public void cancelCellEditing() {
    }

    public void addCellEditorListener(CellEditorListener lt) {
        this.listeners.add(CellEditorListener.class, lt);
    }

    public void removeCellEditorListener(CellEditorListener lt) {
        this.listeners.remove(CellEditorListener.class, lt);
    }

    public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int rowIndex, int vColIndex) {
        Object oneValue = this.tableModel.getValue(rowIndex);
        // Rows that are not a ParameterNode get no editor component.
        if (!(oneValue instanceof ParameterNode)) {
            return null;
        }

        ParameterNode p = (ParameterNode) oneValue;

        // Order matters: masked wins over required, required over readOnly, and readOnly over the
        // boolean check, so a node with several flags gets the first matching editor.
        if (p.masked) {
            // Masked and required rows edit the node's own value rather than the value the table
            // passed in.
            value = p.value;
            JPasswordField w = new MaskedPasswordField(rowIndex);
            w.addActionListener(this);
            w.addFocusListener(this);
            this.activeEditor = new DefaultCellEditor(w);
        } else if (p.required) {
            value = p.value;
            MultilineCellEditor edit = new MultilineCellEditor(rowIndex);
            edit.addActionListener(this);
            edit.addFocusListener(this);
            this.activeEditor = edit;
        } else if (p.readOnly) {
            // A readOnly node must hold a String array in defaultValue, which supplies the combo
            // choices; any other type fails the cast.
            String[] values = (String[]) p.defaultValue;
            StringComboBox cmb = new StringComboBox(rowIndex, values);
            cmb.setListener(this);
            this.activeEditor = new DefaultCellEditor(cmb);
        } else if (p.isBooleanType()) {
            String[] values = ParameterNode.BOOLEAN_CHOICES;
            StringComboBox cmb = new StringComboBox(rowIndex, values);
            cmb.setListener(this);
            this.activeEditor = new DefaultCellEditor(cmb);
        } else {
            JTextField edit = new RowTextField(rowIndex);
            edit.addActionListener(this);
            edit.addFocusListener(this);
            this.activeEditor = new DefaultCellEditor(edit);
        }
        return this.activeEditor
                .getTableCellEditorComponent(table, value, isSelected,
                        rowIndex, vColIndex);
    }

    public void focusGained(FocusEvent e) {
    }

    /**
     * Leaving a text or password field commits it just as Enter does, so a single edit can be
     * committed twice.
     */
    public void focusLost(FocusEvent e) {
        if (e.getSource() instanceof RowTextField) {
            RowTextField w = (RowTextField) e.getSource();
            String inputValue = w.getText();
            commitValue(w.rowIndex, inputValue);
        } else if (e.getSource() instanceof MaskedPasswordField) {
            MaskedPasswordField w = (MaskedPasswordField) e.getSource();
            commitValue(w.columns, new String(w.getPassword()));
        }
    }

    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource() instanceof RowTextField) {
            RowTextField w = (RowTextField) evt.getSource();
            String inputValue = w.getText();
            commitValue(w.rowIndex, inputValue);
        } else if (evt.getSource() instanceof MaskedPasswordField) {
            MaskedPasswordField w = (MaskedPasswordField) evt.getSource();
            commitValue(w.columns, new String(w.getPassword()));
        } else if (evt.getSource() instanceof MultilineCellEditor) {
            MultilineCellEditor w = (MultilineCellEditor) evt.getSource();
            commitValue(w.getColumns(), w.getValue());
        }
    }

    public void accept(Object newValue) {
        if (newValue instanceof StringComboBox) {
            StringComboBox w = (StringComboBox) newValue;

            commitValue(w.index, w.getValue());
        }
    }

    private void commitValue(int rowIndex, String value) {
        Object oneValue = this.tableModel.getValue(rowIndex);
        // Rows that no longer hold a ParameterNode are ignored.
        if (!(oneValue instanceof ParameterNode)) {
            return;
        }
        ParameterNode p = (ParameterNode) oneValue;
        String key = p.key;
        if (this.valueListener != null) {
            // Values that PathUtils2 accepts as paths are unescaped before they are passed on;
            // other values go through unchanged.
            if (PathUtils2.isValidPath(value)) {
                value = PathUtils2.unescape(value);
            }
            this.valueListener.setCellValue(key, value);
        }
    }
}
