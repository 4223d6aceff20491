/*
 * Declares the callbacks an implementer must provide: several logging entry points that take a
 * numeric message type, file open, write and close steps, record create, update and store
 * operations, file deletion, column layout and entry removal. Extending SshAuthListener means
 * every implementer must also satisfy that interface. Each method returns nothing, so an
 * implementer can pass back results only through its own state or through the arrays it is given.
 */
package SelveVik;

public interface RemoteFileOperations extends SshAuthListener
{
	public void logEntry(int messageType, String message);

	public void logEntryWithSource(String messageSource, int messageType, String message);

	public void logWarning(int messageType, String message);

	public void logError(int messageType, String message);

	public void openFile(String message);

	public void writeFile(String aFile, byte[] aData, boolean startAtTail);

	public void closeFile(String aFilePermissions);

	public void createRecord(String aFileName, String aTableSchema, String aTableRecord, int aRecordIndex, String aParentRecord, int aTableType, boolean[] flags);

	public void updateRecord(String aSource, String aDestination, byte[] flags, boolean[] attributes);

	public void storeRecord(String aFile, String aConfigurationElement, byte[] attributes);

	public void deleteFile(String anInitialContext);

	public void setColumnLayout(String aFileName, int aTableID, int aTableRecord, int aRecordIndex, int sourceO, int stack, int flags, int sourceI, boolean[] attributes);

	public void removeEntry(String flags);
}
