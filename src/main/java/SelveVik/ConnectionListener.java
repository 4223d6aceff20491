/*
 * Listener extending Operand that receives a DataCursor in onEvent.
 */
package SelveVik;

interface ConnectionListener extends Operand {
    void onEvent(DataCursor unit);
}
