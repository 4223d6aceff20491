package SelveVik;

import java.util.List;

/**
 * One column of a table index, with extra information as a flat name/value list.
 */
public class ColumnInfo implements StringLookup {
	private final String catalog;
	private final String schema;
	private final String table;
	private final String indexName;
	private final String columnName;
	private final boolean unique;
	private final boolean primaryKey;
	private final int indexType;
	private final String sortOrder;
	private final int ordinalPosition;
	private final List<String> extras;

	@SuppressWarnings("unchecked")
	public ColumnInfo(String catalog, String schema, String table, String indexName, String columnName,
			boolean unique, boolean primaryKey, int indexType, String sortOrder, int ordinalPosition, List extras) {
		this.catalog = catalog;
		this.schema = schema;
		this.table = table;
		this.indexName = indexName;
		this.columnName = columnName;
		this.unique = unique;
		this.primaryKey = primaryKey;
		this.indexType = indexType;
		this.sortOrder = sortOrder;
		this.ordinalPosition = ordinalPosition;
		this.extras = extras;
	}

	/** A copy with other names; the rest as in source. */
	public static ColumnInfo withNames(ColumnInfo source, String catalog, String schema, String table, String indexName, String columnName) {
		return new ColumnInfo(catalog, schema, table, indexName, columnName, source.unique, source.primaryKey, source.indexType, source.sortOrder, source.ordinalPosition, source.extras);
	}

	public String getCatalog() {
		return this.catalog;
	}

	public String getSchema() {
		return this.schema;
	}

	public String getTable() {
		return this.table;
	}

	public String getTableName() {
		return this.table;
	}

	public String getIndexName() {
		return this.indexName;
	}

	public String getColumnName() {
		return this.columnName;
	}

	public boolean isUnique() {
		return this.unique;
	}

	public boolean isNonUnique() {
		return !this.unique;
	}

	public boolean isPrimaryKey() {
		return this.primaryKey;
	}

	public int getIndexType() {
		return this.indexType;
	}

	public String getSortOrder() {
		return this.sortOrder;
	}

	public int getOrdinalPosition() {
		return this.ordinalPosition;
	}

	public List<String> getExtras() {
		return this.extras;
	}

	@Override
	public String lookup(String key) {
		return NameValueUtil.valueOf(this.extras, key);
	}

	@Override
	public String[] listKeys() {
		return NameValueUtil.toArray(this.extras);
	}
}
