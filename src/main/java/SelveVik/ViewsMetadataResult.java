/*
 * Lists views across every configured driver entry as result rows. buildResult asks each entry's
 * driver for tables through getExportedKeys and turns each table into one row, with fixed view
 * attributes and the entry's name as its schema.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

final class ViewsMetadataResult extends BaseTable
{
  public ViewsMetadataResult(DatabaseDriverRegistry wcapCon, ColumnDescriptor[] types)
    throws Exception
  {
    super(wcapCon, types);
  }

  @Override
  public ResultRowCursor buildResult()
    throws Exception
  {
    List rows = new ArrayList();
    for (DatabaseDriverEntry binding : copyConfig().entries) {
      Table[] tables = new Table[0];
      // A failing driver is logged when a formatter is set and adds no rows; the remaining entries
      // are still read.
      try {
        tables = binding.driver.getExportedKeys(null, null, null);
      } catch (Exception e) {
        if (formatter != null) {
          formatter.log(0, label, StringUtil.getMessage(e));
        }
      }

      for (Table table : tables) {
        rows.add(buildViewRow(binding, table));
      }
    }

    return new ListResultSet(this.columns, rows, converter);
  }

  private ResultRow buildViewRow(DatabaseDriverEntry binding, Table table)
    throws CodedException2
  {
    ResultRow rw = RowFactory.createWriter();
    // Only TABLE_SCHEMA and TABLE_NAME vary per row; the other columns are constants.
    rw.setValue("TABLE_CATALOG", "def");
    rw.setValue("TABLE_SCHEMA", binding.name);
    rw.setValue("TABLE_NAME", table.getName());
    rw.setValue("TABLE_TYPE", "VIEW");
    rw.setValue("VIEW_DEFINITION", "");
    rw.setValue("CHECK_OPTION", "NONE");
    rw.setValue("IS_UPDATABLE", "NO");
    rw.setValue("DEFINER", "");
    rw.setValue("SECURITY_TYPE", "");
    rw.setValue("CHARACTER_SET_CLIENT", "utf8");
    rw.setValue("COLLATION_CONNECTION", "utf8_general_ci");
    return rw;
  }
}
