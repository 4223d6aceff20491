/*
 * Builds a result set with one PRIMARY KEY constraint row for each table that has a primary key
 * column. A non-empty filter limits the schemas to the one matching registry entry, and a
 * non-empty alias limits the tables to that one name. Otherwise table names come from each
 * driver's getImportedKeys. A row is added when any column from getIndexes reports isPrimaryKey.
 * Driver errors are logged through formatter when it is set and treated as empty, so one failing
 * schema or table does not stop the rest.
 */
package SelveVik;

import java.util.ArrayList;

final class PrimaryKeyLister extends BaseTable {
	public PrimaryKeyLister(DatabaseDriverRegistry entries, ColumnDescriptor[] columns) throws Exception {
		super(entries, columns);
	}

	@Override
	public ResultRowCursor buildResult() throws Exception {
		ArrayList rows = new ArrayList();
		boolean filterBySchema = !StringUtil.isEmpty(filter);
		DatabaseDriverRegistry schemas = new DatabaseDriverRegistry();

		if (filterBySchema) {
			DatabaseDriverEntry binding = registry.findEntry(filter);

			// A filter naming no known schema leaves the list empty, so the result has no rows.
			if (binding != null)
				schemas.entries.add(binding);
		} else {
			schemas = registry;
		}

		boolean filterByTable = !StringUtil.isEmpty(alias);
		ArrayList tableNames = new ArrayList();

		for (DatabaseDriverEntry binding : schemas.entries) {
			// The same name list is reused for each schema, so it is emptied first.
			tableNames.clear();

			if (filterByTable) {
				tableNames.add(alias);
			} else {
				Table[] tables = new Table[0];

				try {
					tables = binding.driver.getImportedKeys(null, null, null);
				} catch (Exception ex) {
					if (formatter != null)
						formatter.log(0, label, StringUtil.getMessage(ex));
				}

				for (Table table : tables)
					tableNames.add(table.getName());
			}

			for (String tableName : (ArrayList<String>) tableNames) {
				ColumnDescriptor[] columns = new ColumnDescriptor[0];

				try {
					columns = binding.driver.getIndexes(null, null, tableName);
				} catch (Exception ex) {
					if (formatter != null)
						formatter.log(0, label, StringUtil.getMessage(ex));
				}

				boolean hasPk = false;

				for (ColumnDescriptor column : columns) {
					if (column.isPrimaryKey()) {
						hasPk = true;
						break;
					}
				}

				if (hasPk) {
					ResultRow row = RowFactory.createWriter();
					row.put("CONSTRAINT_SCHEMA", binding.name);
					// The constraint name is always PRIMARY, whatever the table.
					row.put("CONSTRAINT_NAME", "PRIMARY");
					row.put("CONSTRAINT_TYPE", "PRIMARY KEY");
					row.put("TABLE_SCHEMA", binding.name);
					row.put("TABLE_NAME", tableName);
					rows.add(row);
				}
			}
		}

		return new ListResultSet(this.columns, rows, converter);
	}
}
