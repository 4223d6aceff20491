package SelveVik;

public class TableSlicingMode extends BaseSlicingMode {
    private String[][] rows;

    /**
     * Returns the internal array itself, not a copy.
     */
    String[][] getRows() {
        return this.rows;
    }
}
