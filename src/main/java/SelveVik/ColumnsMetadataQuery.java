/*
 * For each driver binding in a copied configuration, gathers table names and turns every column
 * the driver reports for them into one row. Names come from the filter when it is set, otherwise
 * from the tables the driver returns. A driver call that fails is logged through the formatter, if
 * there is one, and counts as returning nothing, so other tables and bindings still produce rows.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

/** Lists the columns of the bound tables as information_schema.COLUMNS rows */
final class ColumnsMetadataQuery extends BaseTable {
   public ColumnsMetadataQuery(DatabaseDriverRegistry tables, ColumnDescriptor[] columns)
   {
      super(tables, columns);
   }

   @Override
   public ResultRowCursor buildResult()
   throws Exception
   {
      List rows = new ArrayList();
      List tblNames = new ArrayList();
      for (DatabaseDriverEntry binding: this.copyConfig().entries) {
         // A non-empty filter names the single table used for every binding, and the driver's
         // table list is then not read.
         if (this.filter != null && this.filter.length() > 0) {
            tblNames.add(this.filter);
         }
         else {
            Table[] tables = new Table[0];
            try { 
               tables = binding.driver.getImportedKeys(null, null, null);
            }
            catch (Exception e) {
               // On failure tables stays empty, so this binding adds no rows.
               if (this.formatter != null)
                  this.formatter.log(0, this.label,
                     StringUtil.getMessage(e));
            }
            for (Table table: tables) {
               tblNames.add(table.getName());
            }
         }

         for (String tblName: (List<String>) tblNames) {
            ColumnDescriptor[] columns = new ColumnDescriptor[0];
            try {
               columns = binding.driver.getIndexes(null, null, tblName);
            }
            catch (Exception e) {
               if (this.formatter != null) {
                  this.formatter.log(0, this.label, StringUtil.getMessage(e));
               }
            }
            // Ordinals restart at 1 for each table and follow the order in which the driver
            // returns columns, so a table's third column gets ORDINAL_POSITION 3.
            int ordinal = 1;
            for (ColumnDescriptor cd: columns) {
               ResultRow wtr = this.buildColumnRow(binding, cd, ordinal++);
               rows.add(wtr);
            }
         }
         // Cleared so that each binding collects only its own table names.
         tblNames.clear();
      }
      return new ListResultSet(this.columns, rows, this.converter);
   }

   private ResultRow buildColumnRow(DatabaseDriverEntry binding, ColumnDescriptor descriptor, int ordinal)
   throws CodedException2
   {
      ResultRow row = RowFactory.createWriter();
      row.set("TABLE_CATALOG", "def");
      row.set("TABLE_SCHEMA", binding.name);
      row.set("TABLE_NAME", descriptor.getTable());
      row.set("COLUMN_NAME", descriptor.getColumnName());
      row.set("ORDINAL_POSITION", "" + ordinal);
      if (descriptor.isNullable())
         row.set("IS_NULLABLE", "YES");
      else
         row.set("IS_NULLABLE", "NO");  
      int typeVal = descriptor.getDataType();
      int[] sizes = new int[2];
      // sizes starts as zeros and is passed to toTypeNameAndSizes. The checks below set
      // NUMERIC_PRECISION and NUMERIC_SCALE only for slots that are not -1 afterwards.
      String typeName = MysqlTypes.toTypeNameAndSizes(typeVal, sizes);
      row.set("DATA_TYPE", typeName);
      // The column size is reported as both character length columns.
      int dataSize = descriptor.getColumnSize();
      row.set("CHARACTER_MAXIMUM_LENGTH", "" + dataSize);
      row.set("CHARACTER_OCTET_LENGTH", "" + dataSize);
      if (sizes[0] != -1)
         row.set("NUMERIC_PRECISION", "" + sizes[0]);
      if (sizes[1] != -1)
         row.set("NUMERIC_SCALE", "" + sizes[1]);
      row.set("CHARACTER_SET_NAME", "utf8");
      row.set("COLLATION_NAME", "utf8_general_ci");
      // COLUMN_TYPE is derived from the type code, the column size, and the precision and scale
      // read above.
      typeName = MysqlTypes.toDdlType(typeVal, dataSize, sizes[0], sizes[1], false);
      row.set("COLUMN_TYPE", typeName);
      if (descriptor.isPrimaryKey())
         row.set("COLUMN_KEY", "PRI");
      else
         row.set("COLUMN_KEY", "");
      row.set("EXTRA", "");
      row.set("PRIVILEGES", "select,insert,update,references");
      row.set("COLUMN_COMMENT", "");
      return row;
   }
}
