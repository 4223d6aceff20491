/*
 * A cursor wrapper that tracks the largest value of one column while every navigation call is
 * passed to the source cursor. The constructor finds the column whose label or name matches
 * descriptor.schemaName and takes its data type as sortType. When the source reports it is past
 * the last row, isAfterLast folds a value into result, which getResult and getMaxValue return.
 */
package SelveVik;

import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;

public class MaxAggregateCursor implements ResultRowCursor
{
  private CacheWriteOptions descriptor;
  private ResultRowCursor source;
  private ColumnDescriptor[] columns;
  private Object result;
  private int matchIndex = -1;
  /**
   * Keeps TIMESTAMP when no column matches, because resolveSortType then leaves it untouched.
   */
  private int sortType = Types.TIMESTAMP;

  public MaxAggregateCursor(ResultRowCursor source, CacheWriteOptions descriptor)
    throws Exception {
    this.source = source;
    this.descriptor = descriptor;
    // findKeyColumn must run first: resolveSortType reads the matchIndex it sets.
    findKeyColumn();
    resolveSortType();
  }

  @Override
  public boolean moveToPrevious() throws Exception {
    return source.moveToPrevious();
  }

  @Override
  public boolean isAfterLast() throws Exception {
    boolean after = source.isAfterLast();
    // Reads through getValueAt with matchIndex and sortType and folds the value in; it does
    // nothing when no column matched.
    if (matchIndex > -1 && after) {
      updateResult(source.getValueAt(matchIndex, sortType));
    }
    return after;
  }

  @Override
  public boolean moveToPosition(int columnIndex) throws Exception {
    return source.moveToPosition(columnIndex);
  }

  @Override
  public void close() throws Exception {
    source.close();
  }

  @Override
  public ColumnDescriptor[] getColumns() throws Exception {
    if (columns == null)
      columns = source.getColumns();
    return columns;
  }

  @Override
  public Object getObject(int col) throws Exception {
    return source.getObject(col);
  }

  @Override
  public Object getValueAt(int row, int col) throws Exception {
    return source.getValueAt(row, col);
  }

  @Override
  public int getColumnCount() {
    return source.getColumnCount();
  }

  @Override
  public int getRowCount() throws Exception {
    return source.getRowCount();
  }

  @Override
  public void setListener(RowCursorListener r) {
    source.setListener(r);
  }

  public Object getResult() {
    return result;
  }

  public Object getMaxValue() {
    return getResult();
  }

  private void resolveSortType() throws Exception {
    if (matchIndex > -1) {
      sortType = source.getColumns()[matchIndex].getDataType();
    }
  }

  /**
   * The label is checked before the column name for each column, and the first match wins.
   * matchIndex stays -1 when nothing matches.
   */
  private void findKeyColumn() throws Exception {
    ColumnDescriptor[] cols = source.getColumns();
    String name = descriptor.schemaName;
    for (int i = 0; i < cols.length; i++) {
      if (cols[i].getLabel() != null &&
          StringUtil.equalsIgnoreCase(name, cols[i].getLabel())) {
        matchIndex = i;
        break;
      }
      if (StringUtil.equalsIgnoreCase(name, cols[i].getColumnName())) {
        matchIndex = i;
        break;
      }
    }
  }

  /**
   * Null values are ignored, and the first non-null value becomes result. After that, a value
   * replaces result only when it is greater under the rules for sortType; for other types the
   * first value stays.
   */
  private void updateResult(Object value) throws CodedException2 {
    if (value == null)
      return;
    if (sortType == Types.DATE)
      value = DateValue.fromDate((Date)value);
    else if (value instanceof Timestamp)
      value = new DateTime((Timestamp)value);
    if (result == null) {
      result = value;
      return;
    }
    if (sortType == Types.TIMESTAMP) {
      if (((DateTime)value).compareTo((DateTime)result) > 0)
        result = value;
    }
    else if (sortType == Types.DATE) {
      if (((DateValue)value).compareTo((DateValue)result) > 0)
        result = value;
    }
    else if (sortType == Types.BIGINT) {
      if (((Long)value).longValue() > ((Long)result).longValue())
        result = value;
    }
    else if (sortType == Types.INTEGER) {
      if (((Integer)value).intValue() > ((Integer)result).intValue())
        result = value;
    }
    else if (sortType == Types.VARCHAR) {
      // Two "0x" strings are compared as text only when their lengths are equal, so "0x1F" beats
      // "0x0A". Digit strings are compared as numbers, so "10" beats "9".
      String hex = (String)value, hexResult = (String)result;
      if (hex.startsWith("0x") && hexResult.startsWith("0x")) {
        if (hex.length() == hexResult.length() &&
            hex.compareTo(hexResult) > 0)
          result = value;
      }
      else if (StringUtil.isDigits(hex) && StringUtil.isDigits(hexResult) &&
               StringUtil.parseLong(hex, Long.MIN_VALUE) >
               StringUtil.parseLong(hexResult, Long.MIN_VALUE)) {
        result = value;
      }
    }

  }

}
