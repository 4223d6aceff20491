/*
 * Gives indexed access to the inherited items, cast to SeekableOutput.
 */
package SelveVik;

class ResultRowList extends ValueList {

    public SeekableOutput getRow(int row) {
        return (SeekableOutput) this.items.get(row);
    }
}
