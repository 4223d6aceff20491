package SelveVik;

/**
 * Connection settings read by name or by driver property, each read with the value to use when the
 * setting is not there. {@link #instance} holds the driver-wide settings.
 */
public interface Settings extends Attribute2Holder {

	/**
	 * The driver-wide property values, shared by every connection.
	 */
	PropertySet PROPERTIES = new PropertySet();

	/**
	 * The driver-wide settings, read from {@link #PROPERTIES}; get(name) looks the property up by
	 * its name, ignoring case.
	 */
	Settings instance = new Settings() {
		public String get(String name) {
			for (DriverProperty property : DriverProperty.values()) {
				if (property.name().equalsIgnoreCase(name)) {
					Object value = PROPERTIES.getObject(property);
					return value == null ? null : value.toString();
				}
			}
			return null;
		}

		public boolean getBoolean(DriverProperty property, boolean defaultValue) {
			return PROPERTIES.getBooleanOrDefault(property, defaultValue);
		}

		public String getString(DriverProperty property, String defaultValue) {
			return PROPERTIES.getStringOrDefault(property, defaultValue);
		}

		public String[] getStrings(DriverProperty property, String[] defaultValue) {
			return PROPERTIES.getStringArrayOrDefault(property, defaultValue);
		}

		public int getInt(DriverProperty property) {
			return PROPERTIES.getInt(property);
		}
	};

	/** The same settings under the name several callers use. */
	Settings INSTANCE = instance;

	boolean getBoolean(DriverProperty property, boolean defaultValue);

	String getString(DriverProperty property, String defaultValue);

	/**
	 * A setting that holds a list of values.
	 */
	String[] getStrings(DriverProperty property, String[] defaultValue);

	/** The list of values of a setting, or null when it is not set. */
	default String[] getValues(DriverProperty property) {
		return getStrings(property, null);
	}

	/**
	 * An integer setting; -1 when it is not set or not a number.
	 */
	default int getInt(DriverProperty property) {
		return StringUtil.parseIntOrDefault(getString(property, null), -1);
	}
}
