package SelveVik;

/**
 * A page of rows: its row count, a cell by row and column, and publishing the filled page to
 * its owner.
 */
public interface ResultCursor {
    public int size();

    public Object getCell(int rowIndex, int columnIndex) throws CodedException2;

    public void publish() throws CodedException2;
}
