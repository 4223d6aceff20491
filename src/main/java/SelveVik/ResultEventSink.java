/*
 * Callback interface, extending SshAuthListener, whose addRecord and removeRecord overloads report
 * records, most keyed by a result id and some adding a table or file name, metadata text or file
 * content.
 */
package SelveVik;

public interface ResultEventSink extends SshAuthListener
{
	public void addRecord(int a_resultId, String a_message);
	public void addRecord(String a_tableName, int a_resultId, String a_message);	
	public void addRecord(String a_code, String a_message, boolean a_eof, long a_validity, String a_authentication, boolean a_personal);
	public void removeRecord(int a_resultId, String a_message);
	
	public void addRecord(int a_resultId, String a_fileName, String a_message);
	public void addRecord(int a_resultId, String a_fileName, String a_metainf, String a_message);
	public void removeRecord(int a_resultId, String a_fileName, String a_message);
	public void addRecord(int a_resultId, String a_fileName, String a_message, long a_fileId, int a_saveChanges, byte[] a_data, boolean[] a_options);	
}
