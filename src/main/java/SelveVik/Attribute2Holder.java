package SelveVik;

/**
 * Connection settings read by name.
 */
public interface Attribute2Holder {

	/**
	 * The value of the setting with this name, ignoring case, or null when it is not set.
	 */
	String get(String name);
}
