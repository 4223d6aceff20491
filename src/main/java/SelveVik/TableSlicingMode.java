package SelveVik;

public class TableSlicingMode extends SlicingMode {
    private String[][] rows;

    // Slicing by table rows puts no restriction on the IN lists.
    public TableSlicingMode() {
        super(Restriction.None);
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    String[][] getRows() {
        return this.rows;
    }
}
