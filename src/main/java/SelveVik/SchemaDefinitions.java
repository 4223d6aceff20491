/*
 * Describes the columns of a data type schema table and builds an in-memory row cursor from column
 * descriptors and row vectors.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.sql.Types;

public class SchemaDefinitions {
  /**
   * Each entry is name, then the type code passed on as the column data type, then the size.
   */
  public static final ColumnDescriptor[] COLUMNS = {
    new ColumnDescriptor("TypeName", Types.VARCHAR, 255),
    new ColumnDescriptor("ProviderDbType", Types.INTEGER, 255),
    new ColumnDescriptor("ColumnSize", Types.INTEGER, 255),
    new ColumnDescriptor("CreateFormat", Types.VARCHAR, 255),
    new ColumnDescriptor("CreateParameters", Types.VARCHAR, 255),
    new ColumnDescriptor("DataType", Types.VARCHAR, 255),
    new ColumnDescriptor("IsFixedLength", Types.BOOLEAN, 255),
    new ColumnDescriptor("IsFixedPrecisionScale", Types.BOOLEAN, 255),
    new ColumnDescriptor("MaximumScale", Types.INTEGER, 255),
    new ColumnDescriptor("MinimumScale", Types.INTEGER, 255)
  };

  public static ResultRowCursor buildSchemaTable(ColumnDescriptor[] columns, Vector rows, DatabaseValueConverter context) {
    ResultColumnInfo[] schema = new ResultColumnInfo[columns.length];
    // One ResultColumnInfo per descriptor, in the same order, with the column name used for both
    // name fields and fixed values for the other settings.
    for (int index = 0; index < columns.length; index++) {
      // Each column is tagged with the pair SystemDataType and the type name looked up for its
      // data type code.
      List tags = new ArrayList();
      tags.add("SystemDataType");
      tags.add(AbstractDbDataAccess.getDataTypeName(columns[index].dataType));
      ResultColumnInfo column = new ResultColumnInfo(-1, "", "", "", "", columns[index].getColumnName(), columns[index].getColumnName(),
        columns[index].dataType, 0, 2000, 0, 0, false, false, false, true, true, false, false,
        null, null, tags);
      schema[index] = column;
    }
    RowCursor table = new RowCursor(schema, context);
    // Each row must be a Vector whose elements line up with the columns by position; any other
    // element type fails the cast.
    for (Iterator it = rows.iterator(); it.hasNext(); ) {
      Vector row = (Vector)it.next();
      table.addRow(row.toArray());
    }
    return table;
  }
}
