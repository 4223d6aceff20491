package SelveVik;

/**
 * A metadata answer of the server (DESCRIBE, SHOW): the schema it is asked in, the table it names
 * and the driver of that schema, set before execute builds the result.
 */
abstract class InfoSchemaQuery {
	protected String schemaName;

	protected String tableName;

	protected AbstractDatabaseDriver database;

	public void setName(String schemaName) {
		this.schemaName = schemaName;
	}

	public void setQueryText(String schemaName) {
		setName(schemaName);
	}

	public void setLabel(String tableName) {
		this.tableName = tableName;
	}

	public void setDatabase(AbstractDatabaseDriver database) {
		this.database = database;
	}

	public void setTableSource(AbstractDatabaseDriver database) {
		setDatabase(database);
	}

	public abstract AbstractMarker execute() throws Exception;

	public AbstractMarker build() throws Exception {
		return execute();
	}
}
