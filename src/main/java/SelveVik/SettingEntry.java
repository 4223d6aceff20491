package SelveVik;

/**
 * One connection property of the connection dialog as the property definitions give it (name,
 * property name, type, description, default, choices), its place in the basic hierarchy (level,
 * parent id and the parent value that shows it) and the value the user gave.
 */
final class SettingEntry {
	private static int lastId = 0;

	/** Unique per entry; the entries of a hierarchy rule name it as their parentId. */
	public final String id;

	public String group;

	public int level;

	public String parentId;

	public String parentValue;

	public String name;

	public String propertyName;

	public String display;

	public String type;

	public String alias;

	public String description;

	public String placeholder;

	public String defaultValue;

	public String[] enumValues = new String[0];

	public boolean hasEnum;

	public boolean sensitive;

	public boolean sessionProperty;

	public boolean visible = true;

	public boolean userCredential;

	public String etc;

	public boolean hasChildren;

	/** Set once a value was given; such a value wins over the one the basic hierarchy shows. */
	public boolean overridden;

	private String value;

	SettingEntry() {
		synchronized (SettingEntry.class) {
			this.id = String.valueOf(++lastId);
		}
	}

	/** The value given, else the default. */
	public String getValue() {
		return this.overridden ? this.value : this.defaultValue;
	}

	public void setValue(String value) {
		this.value = value;
		this.overridden = true;
	}

	/** Whether a value other than the default was given. */
	public boolean isModified() {
		return this.overridden && !StringUtil.equalsNullSafe(this.value, this.defaultValue);
	}

	/** The name the property has in a connection string. */
	public String getKey() {
		return this.propertyName;
	}

	/** The choices the editor offers. */
	public String[] getOptions() {
		return this.enumValues;
	}
}
