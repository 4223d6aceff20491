package SelveVik;

/**
 * The connection property table that DriverRegistry serves under the "alation" key. The tree holds
 * no table of its own for that key, so it serves the driver's JDBC table (ConnectionPropertyDescriptors).
 */
class ConnectionPropertyMetadata implements PropertyInfoSource {

	public static ConnectionPropertyMetadata instance = new ConnectionPropertyMetadata();

	@Override
	public String[] getPropertyTable() {
		return ConnectionPropertyDescriptors.instance.getPropertyTable();
	}
}
