/*
 * Builds a schemas listing with one row per entry in the copied driver configuration. Each row
 * uses catalog "def", a fixed utf8 character set and collation, and a null SQL_PATH, and the rows
 * are returned as a ListResultSet.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

final class CatalogSchemasResult extends BaseTable {

	public CatalogSchemasResult(DatabaseDriverRegistry session, ColumnDescriptor[] columns) throws Exception {
	 super(session, columns);
 }
 @Override
 public ResultRowCursor buildResult() throws Exception
 {
	 List rows = new ArrayList<>();
	 for (DatabaseDriverEntry info : copyConfig().entries) {
		 ResultRow row = RowFactory.createWriter();
		 row.put("CATALOG_NAME", "def");
		 row.put("SCHEMA_NAME", info.name);
		 row.put("DEFAULT_CHARACTER_SET_NAME", "utf8");
		 row.put("DEFAULT_COLLATION_NAME", "utf8_general_ci");
		 row.put("SQL_PATH", null);
		 rows.add(row);
	 }

	return new ListResultSet(columns, rows, converter);
 }
}
