/*
 * Integer column type that always reports itself as skippable.
 */
package SelveVik;

class AlwaysOnFlag extends IntColumn {

    public AlwaysOnFlag() {
        super(ValueType2.INTEGER);
    }

    @Override
    public boolean isSkippable() {
        return true;
    }

}
