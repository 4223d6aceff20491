package SelveVik;

import java.util.List;

/**
 * One row of table metadata: where the table lives, its type and remarks, and extra information
 * held as a flat name/value list (for example "InternalTableName", "IsUpdateable").
 */
public class Table implements StringLookup {
	private final String catalog;
	private final String schema;
	private final String name;
	private final String type;
	private final String properties;
	private final String remarks;
	private final boolean hidden;
	private final List<String> extras;

	@SuppressWarnings("unchecked")
	public Table(String catalog, String schema, String name, String type, String properties, String remarks, boolean hidden, List extras) {
		this.catalog = catalog;
		this.schema = schema;
		this.name = name;
		this.type = type;
		this.properties = properties;
		this.remarks = remarks;
		this.hidden = hidden;
		this.extras = extras;
	}

	/**
	 * Keeps the hidden flag of the source and replaces the other fields.
	 */
	public static Table copyWith(Table source, String catalog, String schema, String name, String type, String remarks, String properties, List extras) {
		return new Table(catalog, schema, name, type, properties, remarks, source.hidden, extras);
	}

	public String getCatalog() {
		return this.catalog;
	}

	public String getSchema() {
		return this.schema;
	}

	public String getName() {
		return this.name;
	}

	// Names some callers use for the table name.
	public String getTable() {
		return getName();
	}

	public String getTableName() {
		return getName();
	}

	public String getType() {
		return this.type;
	}

	/**
	 * The stored "Properties" text of the table.
	 */
	public String getTypeCatalog() {
		return this.properties;
	}

	public String getRemarks() {
		return this.remarks;
	}

	public boolean isHidden() {
		return this.hidden;
	}

	public List<String> getExtras() {
		return this.extras;
	}

	public String getProperty(String key) {
		return NameValueUtil.valueOf(this.extras, key);
	}

	public String getAttribute(String key) {
		return getProperty(key);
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
