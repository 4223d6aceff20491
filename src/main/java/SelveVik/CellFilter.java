package SelveVik;

/**
 * Receives each value committed in a settings table cell, by the key of the parameter the row
 * holds.
 */
interface CellFilter {
    public void setCellValue(String name, String value);
}
