/*
 * Option type that only sets its typed value to 12 and 4 on construction.
 */
package SelveVik;

class FixedWidthType extends ScpOptionBase {
    public FixedWidthType() {
        setTypedValue(12, 4);
    }
}
