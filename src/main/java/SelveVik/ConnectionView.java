package SelveVik;

/**
 * The settings, logger and metadata of an open connection, as the engine's parts see them.
 */
public interface ConnectionView {

	/**
	 * The value of a connection setting, by its name, or null when it is not set.
	 */
	String resolveName(String name);

	/**
	 * The names of the connection settings that are set.
	 */
	String[] listSettingNames();

	/**
	 * The value of a connection setting, by its name, as text.
	 */
	String getProperty(String name);

	/**
	 * The value of a driver property, converted to the property's type, or null.
	 */
	Object getProperty(DriverProperty property);

	/**
	 * The value of a driver property, or its default when it is not set.
	 */
	Object resolve(DriverProperty property);

	/**
	 * The value of a driver property exactly as it was given on the connection.
	 */
	Object getConnectionProperty(DriverProperty property);

	/**
	 * The connection's logger.
	 */
	ConnectionLogger getConnectionLogger();

	String getCatalog();

	String getSchema();

	Table[] findTables(String catalog, String schema, String table) throws Exception;

	Table[] findViews(String catalog, String schema, String view) throws Exception;

	ColumnDescriptor[] findColumns(String catalog, String schema, String table) throws Exception;

	/**
	 * Adds a listener that is told about the connection's events.
	 */
	void register(Routine listener);
}
