/*
 * Contract for a row of named values: lookup and update by name, access by position, copying from
 * another row, conversion from and to maps and lists, and an enabled flag. Nearly all members are
 * abstract. The default methods only forward to them under other names, so an implementer writes
 * the abstract methods and every alias follows from them.
 */
package SelveVik;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public interface ResultRow {
	String getValue(String name) throws CodedException2;

	String getValueWithDefault(String name, int index) throws CodedException2;

	int getIntValue(String name) throws CodedException2;

	String[] getNames();

	String[] getValues(String name);

	void setValue(String name, String value) throws CodedException2;

	void setValueAt(String name, String value, int index) throws CodedException2;

	void copyFrom(ResultRow other) throws CodedException2;

	void setEnabled(boolean enabled);

	boolean isEnabled();

	HashMap toMap() throws CodedException2;

	void fromMap(HashMap map) throws CodedException2;

	void fromList(Vector list) throws CodedException2;

	void putValue(String name, String value) throws CodedException2;

	/**
	 * put, set and setAttribute all forward to setValue, never to putValue.
	 */
	default void put(String name, String value) throws CodedException2 {
		setValue(name, value);
	}

	default void set(String name, String value) throws CodedException2 {
		setValue(name, value);
	}

	default String getField(String name) throws CodedException2 {
		return getValue(name);
	}

	// Other names callers use for the members above.
	default String get(String name) throws CodedException2 { return getValue(name); }
	default String getAttribute(String name) throws CodedException2 { return getValue(name); }
	default String getColumnValue(String name) throws CodedException2 { return getValue(name); }
	default void setAttribute(String name, String value) throws CodedException2 { setValue(name, value); }
	/**
	 * This two-argument overload forwards to getValueWithDefault, not to the one-argument
	 * getValue.
	 */
	default String getValue(String name, int index) throws CodedException2 { return getValueWithDefault(name, index); }
	default String getValueAt(String name, int index) throws CodedException2 { return getValueWithDefault(name, index); }
	/**
	 * Both forward to getIntValue with the name unchanged.
	 */
	default int countValues(String name) throws CodedException2 { return getIntValue(name); }
	default int getValueCount(String name) throws CodedException2 { return getIntValue(name); }
	/**
	 * The prefix is passed to getValues as its name; getNames(String) is a separate overload from
	 * getNames().
	 */
	default String[] getKeys(String prefix) { return getValues(prefix); }
	default String[] getNames(String prefix) { return getValues(prefix); }
	default String[] getColumnNames() { return getNames(); }

	String getNameAt(int index) throws CodedException2;

	// A row kept by position: fromList holds its values, fromMap the map from column name to
	// position and setEnabled marks it. The statements name these so.
	default void setActive(boolean active) { setEnabled(active); }
	default void setGenerated(boolean generated) { setEnabled(generated); }
	default void setCollecting(boolean collecting) { setEnabled(collecting); }
	default void setValues(Vector values) throws CodedException2 { fromList(values); }
	default void setColumnIndex(HashMap index) throws CodedException2 { fromMap(index); }
	/**
	 * A HashMap or null is passed on as it is; any other Map is copied first, so later changes to
	 * the caller's map are not seen by the row.
	 */
	default void setColumnMap(Map index) throws CodedException2 { fromMap(index == null || index instanceof HashMap ? (HashMap) index : new HashMap(index)); }
	/**
	 * Calls toMap, so it brings the same cost and the same CodedException2 as that call.
	 */
	default boolean hasIndexMap() throws CodedException2 { return toMap() != null; }
	default HashMap getIndexMap() throws CodedException2 { return toMap(); }
	/** A row that holds no named values. */
	default boolean isEmpty() { String[] names = getNames(); return names == null || names.length == 0; }
}
