/*
 * Holds a fixed number of rows in one flat cells array, with rowOffsets giving each row's start
 * index. Calling finish opens the next row, update writes a column of the newest row, getCell
 * reads any opened row, reset empties the page, and publish passes the page to the owner's
 * addSubpacket.
 */
package SelveVik;

import java.util.Arrays;
import java.util.HashMap;

class RowPage implements Transform {
  private final SignatureSource owner;

  private final Object[] cells;
  private int rowCount;
  private final int maxRows;
  private final String[] columns;
  private final HashMap<String, Integer> columnIndex;

  private final int[] rowOffsets;

  public RowPage(SignatureSource owner, String[] columns,
                 HashMap<String, Integer> columnIndex, int maxRows, int[] rowOffsets) {
    this.owner = owner;
    this.columns = columns;
    this.maxRows = maxRows;
    // Sized for maxRows full rows; with 3 columns and offsets 0, 3, 6, cell (1, 2) lands at index
    // 5.
    this.cells = new Object[maxRows * this.getColumnCount()];
    this.columnIndex = columnIndex;
    this.rowOffsets = rowOffsets;
  }

  @Override
  public void finish() throws CodedException2 {
    // At most maxRows rows can be opened; one more throws.
    if (this.rowCount >= this.maxRows) {
      throw ErrorBuilder.create(ErrorCategory.CORE, "Too many rows added to the page.");
    }

    this.rowCount++;
  }

  @Override
  public void update(int columnIndex, Object value) throws CodedException2 {
    if (columnIndex < 0 || columnIndex >= this.getColumnCount()) {
      throw ErrorBuilder.create(ErrorCategory.CORE, "Invalid column index");
    }

    // update needs finish to have been called at least once, since it writes to row rowCount - 1.
    if (this.rowCount <= 0) {
      throw ErrorBuilder.create(ErrorCategory.CORE, "Invalid row.");
    }

    int pos = this.rowCount - 1;

    this.cells[this.rowOffsets[pos] + columnIndex] = value;
  }

  @Override
  public void reset() {
    this.rowCount = 0;
    // Cells are nulled so values from earlier rows cannot show through after rows are reopened.
    Arrays.fill(this.cells, null);
  }

  public int getColumnCount() {
    return this.columns.length;
  }

  @Override
  public int size() {
    return this.rowCount;
  }

  @Override
  public Object getCell(int rowIndex, int columnIndex) throws CodedException2 {
    if (rowIndex < 0 || rowIndex >= this.rowCount) {
      throw ErrorBuilder.create(ErrorCategory.CORE, "Invalid row index");
    }

    if (columnIndex < 0 || columnIndex >= this.getColumnCount()) {
      throw ErrorBuilder.create(ErrorCategory.CORE, "Invalid column index");
    }

    return this.cells[this.rowOffsets[rowIndex] + columnIndex];
  }

  @Override
  public void publish() throws CodedException2 {
    this.owner.addSubpacket(this);
  }
}
