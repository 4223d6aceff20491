package SelveVik;

/**
 * The driver-wide property defaults, shared by every connection.
 */
final class GlobalSettings {

	static final PropertySet instance = new PropertySet();

	private GlobalSettings() {
	}
}
