package SelveVik;

import java.util.List;

/**
 * One column of a table's primary key, with extra information as a flat name/value list.
 */
public class PrimaryKeyInfo implements StringLookup {
	private final short keySeq;
	private final String keyName;
	private final String catalog;
	private final String schema;
	private final String table;
	private final String column;
	private final List<String> extras;

	@SuppressWarnings("unchecked")
	public PrimaryKeyInfo(short keySeq, String keyName, String catalog, String schema, String table, String column, List extras) {
		this.keySeq = keySeq;
		this.keyName = keyName;
		this.catalog = catalog;
		this.schema = schema;
		this.table = table;
		this.column = column;
		this.extras = extras;
	}

	public short getKeySeq() {
		return this.keySeq;
	}

	public String getKeyName() {
		return this.keyName;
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
