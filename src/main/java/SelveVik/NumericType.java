/*
 * Option type set up by a typed-value flag call and an indent of 3.
 */
package SelveVik;

class NumericType extends ScpOptionBase {
    public NumericType() {
        setTypedValueFlag(9, 6, false);
        this.indent = 3;
    }
}
