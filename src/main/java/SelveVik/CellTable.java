/*
 * Stores ValueTransformer entries in a flat array with 20 slots per row, choosing the slot for
 * each column code through columnIndex. get and put use the same mapping, so a value put under a
 * code is read back under that code.
 */
package SelveVik;

class CellTable {
    private static int STRIDE = 20;
    private ValueTransformer[] cells;

    public CellTable(final int rows) {
        this.cells = new ValueTransformer[rows * STRIDE];
    }

    public ValueTransformer get(final int row, final int column) {
        // Row 2 with code 12 maps to 2 * 20 + 14 = 54; a row at or beyond the count given to the
        // constructor throws ArrayIndexOutOfBoundsException.
        return this.cells[row * STRIDE + columnIndex(column)];
    }

    public void put(final int row, final int column,
            final ValueTransformer value) {
        this.cells[row * STRIDE + columnIndex(column)] = value;
    }

    /**
     * The listed codes fill slots 0 to 19 once each; any unlisted code falls back to slot 0 and so
     * shares it with code -2.
     */
    private int columnIndex(final int columnCode) {
        switch (columnCode) {
        case -2:
            return 0;
        case -3:
            return 1;
        case -4:
            return 2;
        case 2004:
            return 3;
        case 16:
            return 4;
        case 91:
            return 5;
        case -6:
            return 9;
        case 5:
            return 10;
        case 4:
            return 11;
        case -5:
            return 12;
        case 6:
            return 13;
        case 12:
            return 14;
        case 92:
            return 15;
        case 2000:
            return 16;
        case 2:
            return 17;
        case 3:
            return 7;
        case 8:
            return 8;
        case 93:
            return 6;
        case -99:
            return 19;
        case 66647:
            return 18;
        default:
            return 0;
        }
    }
}
