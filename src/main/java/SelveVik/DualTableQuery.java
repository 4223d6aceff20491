package SelveVik;

import java.util.Vector;

/**
 * Runs a SELECT on the dual table (IncludeDualTable). The table has one row with a single DUMMY
 * column, whose value is "X" as in Oracle's DUAL, and the select list is evaluated on that row, as
 * the constant select list of a select without a table is (ViewQueryBase).
 */
class DualTableQuery extends BaseStatement
{
	@Override
	public ResultRowCursor executeQuery() throws Exception
	{
		TableSource dual = statement.asSelect().getRoot();
		ColumnDescriptor[] columns = SchemaTypeUtils.dummyColumns(dual.getSchema(), dual.getTable(), dual.getName());
		Vector<Object> row = new Vector<Object>();
		row.add("X");
		ResultRowCursor rows = new ResultSetBuilder(connBase, null).fetchRow(columns, row).getResultSet();

		SqlContext ctx = new SqlContext(connBase, null, columns);
		// Functions are evaluated here; the dual table has no source to push them to.
		ctx.setProperty(DriverProperty.SourceResolvesFunctions, "Disable");
		CachingEvaluator result = new CachingEvaluator(connBase, statement.getBody(), rows);
		result.setFieldFactory(new TableSchemaResolver(rows.getColumns()));
		result.setRowAccessor(ctx);
		result.setUseLabel(false);
		result.initialize();
		return result;
	}
}
