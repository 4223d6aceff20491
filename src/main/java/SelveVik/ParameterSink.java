/*
 * Callback contract that receives parameter values by position, as text fields, or as binary data.
 */
package SelveVik;

public interface ParameterSink
{
	void setNamedValue(int n, String param);
	void setTextFields(String name, String typeName, String schema, String value);
	void setBinaryField(String name, String typeName, String schema, byte[] data);
}
