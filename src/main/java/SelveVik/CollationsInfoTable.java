/*
 * Builds the collations table by turning each CharsetInfo.ALL entry into one row of string values,
 * then wraps the rows in a list result set that uses this table's columns and converter.
 */
package SelveVik;

import java.util.ArrayList;

/**
 * Displays information about collations supported by Xbase instance.
 *
 */
final class CollationsInfoTable extends BaseTable {
  public CollationsInfoTable(ColumnDescriptor[] columns) {
    super(null,columns);
  }

  @Override
  public ResultRowCursor buildResult() throws Exception {
    ArrayList rows = new ArrayList();
    for(int i = 0;i < CharsetInfo.ALL.length; i++) {
      CharsetInfo id = CharsetInfo.ALL[i];

      ResultRow row = RowFactory.createWriter();
      row.put("COLLATION_NAME",
                 id.getCollationName());
      row.put("CHARACTER_SET_NAME", id.getCharsetName());
      // Numbers become strings by concatenation, and flags become YES or NO.
      row.put("ID", id.getId() + "");
      row.put("IS_DEFAULT", id.isDefault() ? "YES" : "NO");
      row.put("IS_COMPILED", id.isCompiled() ? "YES" : "NO");
      row.put("SORTLEN", id.getSortLength() + "");
      rows.add(row);
    }

    return new ListResultSet(columns, rows, converter);

  }
}
