/*
 * Password field that, whenever its look and feel is refreshed, sets the echo character back to an
 * asterisk.
 */
package SelveVik;

import javax.swing.JPasswordField;

class MaskedPasswordField extends JPasswordField {
    public int columns;

    public MaskedPasswordField(int columns) {
        this.columns = columns;
    }

    @Override
    public void updateUI() {
        super.updateUI();

        setEchoChar('*');
    }
}
