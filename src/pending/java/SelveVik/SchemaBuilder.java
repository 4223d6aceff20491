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
	static ColumnInfo2[] buildColumns(DatabaseMetaDataImpl context, String tableName, List rows) throws CodedException2 {
		ColumnInfo2[] columns = new ColumnInfo2[rows.size()];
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
				StringUtil.parseBoolean2(row.getValue("IsKey"), false), false, row.getValue("IsAutoIncrement"), null,
				row.getValue("NumericPrecision"), row.getValue("NumericScale"), true, null, false, false,
				row.getValue("Description"), null);
		}
		return columns;
	}
}
