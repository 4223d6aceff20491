package SelveVik;

import java.util.List;

/**
 * One column pair of a foreign key: the referenced (primary key) side and the referencing
 * (foreign key) side, with extra information as a flat name/value list.
 */
public class ForeignKeyInfo implements StringLookup {
	private final short keySeq;
	private final String referencedCatalog;
	private final String referencedSchema;
	private final String referencedTable;
	private final String referencedColumn;
	private final String catalog;
	private final String schema;
	private final String table;
	private final String column;
	private final String primaryKeyName;
	private final String foreignKeyName;
	private final int deferrability;
	private final List<String> extras;

	@SuppressWarnings("unchecked")
	public ForeignKeyInfo(short keySeq, String referencedCatalog, String referencedSchema, String referencedTable, String referencedColumn,
			String catalog, String schema, String table, String column, String primaryKeyName, String foreignKeyName,
			int deferrability, List extras) {
		this.keySeq = keySeq;
		this.referencedCatalog = referencedCatalog;
		this.referencedSchema = referencedSchema;
		this.referencedTable = referencedTable;
		this.referencedColumn = referencedColumn;
		this.catalog = catalog;
		this.schema = schema;
		this.table = table;
		this.column = column;
		this.primaryKeyName = primaryKeyName;
		this.foreignKeyName = foreignKeyName;
		this.deferrability = deferrability;
		this.extras = extras;
	}

	public short getKeySeq() {
		return this.keySeq;
	}

	public String getReferencedCatalog() {
		return this.referencedCatalog;
	}

	public String getReferencedSchema() {
		return this.referencedSchema;
	}

	public String getReferencedTable() {
		return this.referencedTable;
	}

	public String getReferencedColumn() {
		return this.referencedColumn;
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

	public String getColumn() {
		return this.column;
	}

	public String getPrimaryKeyName() {
		return this.primaryKeyName;
	}

	public String getForeignKeyName() {
		return this.foreignKeyName;
	}

	public int getDeferrability() {
		return this.deferrability;
	}

	public List<String> getExtras() {
		return this.extras;
	}

	/**
	 * Looks a name up in the extra information, for example "UpdateRule" or "DeleteRule".
	 */
	public String getProperty(String key) {
		return NameValueUtil.valueOf(this.extras, key);
	}

	@Override
	public String lookup(String key) {
		return getProperty(key);
	}

	@Override
	public String[] listKeys() {
		return NameValueUtil.toArray(this.extras);
	}
}
