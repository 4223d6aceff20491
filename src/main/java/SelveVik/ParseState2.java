/*
 * Records the last command set on it, tagged by kind: 1 for column indexes, 2 for an offset and
 * limit, 3 for an error code and message, 4 for a schema, and 5 for catalog, schema and table
 * names. The lock object is taken from the owner at construction.
 */
package SelveVik;

class ParseState2 {
	private AbstractStore owner;
	private Object target;

	// 0 until one of the setters below records a command
	private int kind;
	private String catalog;
	private String schema;
	private String table;
	private int columnIndexes[];
	private int offset;
	private int limit;
	private int code;
	private String message;

	ParseState2(AbstractStore owner) {
		this.owner = owner;
		this.target = owner.syncObject;
	}

	/**
	 * Each setter replaces kind but leaves alone the fields it does not assign, so values from an
	 * earlier command remain.
	 */
	void setIndexes(String catalog, String schema, String table, int columnIndexes[]) {
		this.kind = 1;
		this.catalog = catalog;
		this.schema = schema;
		this.table = table;
		this.columnIndexes = columnIndexes;
	}

	void setRange(String catalog, String schema, String table, int offset, int limit) {
		this.kind = 2;
		this.catalog = catalog;
		this.schema = schema;
		this.table = table;
		this.offset = offset;
		this.limit = limit;
	}

	void setError(int code, String message) {
		this.kind = 3;
		this.code = code;
		this.message = message;
	}

	void setSchema(String schema) {
		this.kind = 4;
		this.schema = schema;
	}

	void setNames(String catalog, String schema, String table) {
		this.kind = 5;
		this.catalog = catalog;
		this.schema = schema;
		this.table = table;
	}

	boolean isUnset() {
		return kind == 0;
	}
}
