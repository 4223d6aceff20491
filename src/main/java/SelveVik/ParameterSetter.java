/*
 * Declares value callbacks, on top of those inherited from MetadataListener, that each take a
 * name, type or table string together with a string, boolean, boolean array, byte array or no
 * value.
 */
package SelveVik;

/**
* ParameterSetter.java
*/
public interface ParameterSetter extends MetadataListener {
	void setStringValue(String type, int offset, String value);
	void setBooleanArrayValue(String name, int offset, boolean[] cflags);
	void setTextValue(String text, int type, String mimeType);
	void setFixedValue(String table, int size, String data);
	void setNullValue(String type);
	void setEmptyValue(String type);
	void setBinaryValue(String table, long rowid, byte[] data);
	void setQualifiedValue(String table, int sql, String col, String type);
	void setBooleanValue(String type, boolean value);
	void setBooleanArray(String type, boolean[] cflags);
}
