package SelveVik;

/**
 * Connection settings read by name or by driver property, each read with the value to use when the
 * setting is not there.
 */
public interface Settings extends Attribute2Holder {

	boolean getBoolean(DriverProperty property, boolean defaultValue);

	String getString(DriverProperty property, String defaultValue);

	/**
	 * A setting that holds a list of values.
	 */
	String[] getStrings(DriverProperty property, String[] defaultValue);
}
