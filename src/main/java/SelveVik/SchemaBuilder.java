package SelveVik;

import java.util.List;

/**
 * Builds the result columns that a script describes with schema rows: the rows marked "@isschema"
 * that come before its data, one per column, with the keys QueryHandler.writeRows writes them
 * under (Ordinal, ColumnName, DataTypeName, ColumnSize, NumericPrecision, NumericScale, IsKey,
 * IsAutoIncrement, Description, BaseCatalogName, BaseSchemaName, BaseColumnName).
 */
final class SchemaBuilder {

	private SchemaBuilder() {
	}

	/**
	 * One column per schema row, in row order, all of them in the given table; a row without an
	 * Ordinal takes its position, one without a data type name is a string column.
	 */
	static ColumnDescriptor[] buildColumns(DatabaseMetaDataImpl context, String tableName, List rows) throws CodedException2 {
		ColumnDescriptor[] columns = new ColumnDescriptor[rows.size()];
		for (int i = 0; i < rows.size(); i++) {
			ResultRow row = (ResultRow) rows.get(i);
			String name = row.getValue("ColumnName");
			if (StringUtil.isEmpty(name))
				name = row.getValue("BaseColumnName");
			String type = row.getValue("DataTypeName");
			if (StringUtil.isEmpty(type))
				type = "string";
			columns[i] = SchemaTypeUtils.createColumnDetailed(row.getValue("BaseCatalogName"), row.getValue("BaseSchemaName"),
				tableName, name, row.getValue("ColumnSize"), StringUtil.parseInt(row.getValue("Ordinal"), i), type,
				StringUtil.parseBooleanStrict(row.getValue("IsKey"), false), false, row.getValue("IsAutoIncrement"), null,
				row.getValue("NumericPrecision"), row.getValue("NumericScale"), true, null, false, false,
				row.getValue("Description"), null);
		}
		return columns;
	}

	/**
	 * The select of the given columns from the table ("SELECT [a], [b] FROM [T]"), in column
	 * order, parsed in the dialect of the statement the result belongs to. With keysOnly only the
	 * key columns are selected, or every column when the table has no key.
	 */
	static BoundedRowSet buildSchema(ColumnDescriptor[] columns, TableSource table, boolean keysOnly, ResultNode tree) throws Exception {
		return selectColumns(columns, table.getName(), keysOnly, tree).asSelect();
	}

	/**
	 * The select of the columns a table's column list maps ("SELECT [a], [b] FROM [T]"); see
	 * buildSchema.
	 */
	static SqlStatement tableSchemaWithMapping(ColumnList columnList, String tableName, boolean keysOnly, ResultNode tree) throws Exception {
		return selectColumns(columnList == null ? new ColumnDescriptor[0] : columnList.toArray(), tableName, keysOnly, tree);
	}

	private static SqlStatement selectColumns(ColumnDescriptor[] columns, String tableName, boolean keysOnly, ResultNode tree) throws Exception {
		boolean hasKey = false;
		for (int i = 0; keysOnly && i < columns.length; i++)
			hasKey |= columns[i].isKey();
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < columns.length; i++) {
			if (hasKey && !columns[i].isKey())
				continue;
			if (list.length() > 0)
				list.append(", ");
			list.append("[").append(columns[i].getColumnName()).append("]");
		}
		// A table with no known columns selects them all.
		if (list.length() == 0)
			list.append("*");
		SqlNodeVisitor dialect = (tree == null || tree.getOwner() == null) ? SqlStatement.getDefaultContext() : tree.getOwner();
		return SqlStatement.parse("SELECT " + list + " FROM [" + tableName + "]", dialect);
	}
}
