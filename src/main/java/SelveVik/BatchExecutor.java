/*
 * Writes cursor values into a table through one prepared, parameterized INSERT. plan may first
 * rebuild the table from the cursor's columns. It then asks buildQuery for INSERT SQL whose values
 * are named @p1..@pN and prepares it once on the held connection. Each loop pass binds the current
 * column values under the same names and executes, and plan returns the pass count with the last
 * execution error.
 */
package SelveVik;

public class BatchExecutor implements PlanFactory {
	SessionOptions connection = null;

	public BatchExecutor(SessionOptions connection) {
		this.connection = connection;
	}

	@Override
	public UpdateCounts plan(ResultRowCursor reader, TableSource table, CacheWriteOptions params) throws Exception {
		UpdateCounts result = new UpdateCounts();
		int rows = 0;
		StatementHandle preparedStatement = null;

		// Both flag checks must pass for the table to be dropped and recreated, so the INSERT then
		// targets columns taken from the cursor itself.
		if (params.hasFormatFlag(1) && params.hasSchemaChangeFlag(1)) {
			DbUtils.dropTable(this.connection, table);

			DbUtils.createTable(this.connection, table, reader.getColumns(), null, null, params);
		}
		// Create a prepared statement for inserting into the given table
		NamedHandle execInfo = new NamedHandle(SqlStatement.parse(buildQuery(table, reader.getColumns())), 1);

		preparedStatement = this.connection.prepareStatement(execInfo);
		this.connection.getParameterSet(preparedStatement);

		SqlParameterList parameters = new SqlParameterList();

		while (reader.isAfterLast()) {
			// Add the columns
			for (int col = 0; col < reader.getColumns().length; ++col) {
				SqlParameter parambuff = new SqlParameter("@p" + (col + 1), reader.getObject(col));
				parameters.add(parambuff);
			}
			// A failed execution does not stop the loop: each error overwrites result.error, and
			// the pass is still counted in rows.
			try {
				// Execute the query
				this.connection.fetchRows(preparedStatement, parameters, 0);
			} catch (Exception e) {
				result.error = e;
			}
			rows++;
			// Clearing keeps each pass bound to exactly one parameter per column instead of piling
			// up earlier values.
			parameters.clear();
		}

		result.count = rows;
		return result;
	}

	private String buildQuery(TableSource node, ColumnDescriptor[] cols) throws Exception
	{
		String ret = null;
		CloneableList columns = new CloneableList();
		for (int nColIndex = 0; nColIndex < cols.length; ++nColIndex) {
			// Get the next column
			NamedValueRef columnSpec = new NamedValueRef("@p" + (nColIndex + 1));
			NamedColumn nvColumn = new NamedColumn(cols[nColIndex].getColumnName(), columnSpec);
			columns.add(nvColumn);
		}

		InsertStatement insertCommand = new InsertStatement(null);
		insertCommand.setRoot(node);
		insertCommand.attachEntries(columns);

		ret = DatabaseDriver.createDefault().toSql(insertCommand);

		return ret;
	}

}
