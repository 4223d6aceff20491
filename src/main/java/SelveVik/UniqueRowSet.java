/*
 * Set of rows used to spot duplicates. Each row is held as a RowValueExpression, so equality
 * follows that class's equals and hashCode. Rows are read from a cursor's current position,
 * optionally limited to some columns, or converted from other ElementList rows. addIfNew reports a
 * new row by whether the set grew.
 */
package SelveVik;

import java.util.HashSet;
import java.util.Iterator;

class UniqueRowSet extends HashSet<ElementList> {
  private QueryExecutionContext connection;

  public UniqueRowSet(QueryExecutionContext conn) {
    super();
    connection = conn;
  }

  /**
   * Copies the cursor's current row. With noRead set, column j is kept only where noRead[j] is
   * nonzero or j is past the end of noRead, so {1,0} keeps every column but the second.
   */
  private RowValueExpression buildRow(ResultRowCursor reader, int[] noRead) throws Exception {
    ColumnDescriptor[] cols = reader.getColumns();
    RowValueExpression row = new RowValueExpression(connection);
    if (noRead == null) row.ensureCapacity(cols.length);
    for (int j = 0; j < cols.length; j++)
      if ((noRead == null) || (j >= noRead.length) || (noRead[j] != 0))
        row.insert(new NullableIntValue(reader.getObject(j), 
          cols[j].getDataType(), 
          connection.isClosed()));
    return row;
  }

  private RowValueExpression toRowBuffer(ElementList row) {
    if (row instanceof RowValueExpression) return (RowValueExpression) row;
    RowValueExpression exprs = new RowValueExpression(connection);
    Iterator i = row.iterator();
    while (i.hasNext()) exprs.add((TreeNode2) i.next());
    return exprs;
  }

  private boolean addIfNew(RowValueExpression buffer) {
    int size = size();
    add(buffer);
    return (size < size());
  }

  ElementList fetchRow(ResultRowCursor reader) throws Exception {
    return buildRow(reader, null);
  }

  /**
   * Checks uniqueness on the selected columns only. A new row returns a fresh full read of the
   * cursor, so the cursor must still be on the same row; a duplicate returns null.
   */
  ElementList addBuiltRow(ResultRowCursor reader, int[] noRead) throws Exception {
    RowValueExpression buffer = buildRow(reader, noRead);
    if (addIfNew(buffer)) return (noRead == null ? buffer : buildRow(reader, null));
    return null;
  }

  boolean addRowData(ElementList row) {
    RowValueExpression buffer = toRowBuffer(row);
    return addIfNew(buffer);
  }

  boolean containsRow(ElementList row) {
    RowValueExpression buffer = toRowBuffer(row);
    return super.contains(buffer);
  }

  /**
   * Removes and returns whichever row iteration yields first, or null when the set is empty.
   */
  ElementList pollRow() {
    ElementList first = null;
    for (Iterator i = iterator(); i.hasNext();) {
      first = (ElementList) i.next();
      break;
    }
    if (first != null) remove(first);
    return first;
  }
}
