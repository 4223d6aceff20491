package SelveVik;

import javax.swing.JTextField;

/**
 * Text field of a table cell editor; rowIndex tells the listener which row the text belongs to.
 */
class RowTextField extends JTextField {
    public int rowIndex;

    public RowTextField(int rowIndex) {
        this.rowIndex = rowIndex;
    }
}
