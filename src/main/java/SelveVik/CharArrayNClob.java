/*
 * An NClob backed by a char array, with all behaviour taken from CharClob.
 */
package SelveVik;

import java.sql.NClob;

class CharArrayNClob extends CharClob implements NClob {

    public CharArrayNClob(char value_[]) {
        super(value_);
    }



}
