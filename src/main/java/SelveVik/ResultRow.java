package SelveVik;

import java.util.HashMap;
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

	default void put(String name, String value) throws CodedException2 {
		setValue(name, value);
	}

	default void set(String name, String value) throws CodedException2 {
		setValue(name, value);
	}

	default String getField(String name) throws CodedException2 {
		return getValue(name);
	}

	String getNameAt(int index) throws CodedException2;
}
