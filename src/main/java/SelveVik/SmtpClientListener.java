/*
 * Callback interface extending ProxyEventListener that receives values by name or column index,
 * null markers, and binary data with an object id and length.
 */
package SelveVik;

public interface SmtpClientListener extends ProxyEventListener
{
	public void setNamedValue(String oid, int sqlType, String value);

	public void setName(String name);

	public void setStringAt(int colIndex, String value);

	public void setNullAt(int colIndex);
	
	public void setBinaryAt(int colIndex, long objectId, int length, byte[] oidBytes);
	
	public void setNull(int sqlType);
	
	public void setNamedNull(int sqlType, String oid);
}
