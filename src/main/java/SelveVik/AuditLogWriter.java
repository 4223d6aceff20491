/*
 * Declares the callbacks an audit log sink must implement: status and error codes with a record
 * name, entries with and without detail text, raw bytes and blobs, transfers, and events labelled
 * update, remove, rename, move, session, delete, access, copy and failure. Because it extends
 * SshAuthListener, an implementation also has to handle that interface's callbacks. Nothing here
 * fixes the order in which the calls arrive.
 */
package SelveVik;

public interface AuditLogWriter extends SshAuthListener
{
	/**
	 * logStatus and logError take the same integer and record-name pair, so only the method called
	 * tells status from error.
	 */
	public abstract void logStatus(int num, String recordName);

	public abstract void logEntry(String tierId, int x, String y);

	public abstract void logError(int num, String recordName);

	public abstract void logEntryDetail(String tierId, int x, String y, String z, String Next);

	public abstract void logBytes(String tierId, byte[] bytes);

	public abstract void logBlob(String windName, byte[] data);

	public abstract void logTransfer(String fileName, String repName, String destination, boolean resizeable, long width,
			String fixed, boolean height);

	/**
	 * logStatusDetail and logUpdate share their first five parameters; logUpdate adds a trailing
	 * detail string.
	 */
	public abstract void logStatusDetail(String dataExtSchema, int contextNo, String namespacePrefix, String sql, String stepNo);

	public abstract void logList(String dimension, int componentId, String parentDimension, String msg_id, String struct_namespace, String[] cause);

	public abstract void logRecord(String winMenuPath, int menuNo, String xsd_schema, String endPoint, String description, long operationCode,
			int blobSize, byte[] content, boolean[] headingFound);

	public abstract void logCount(String detailedMessage, int event, String value, int pred);

	public abstract void logFields(String dimension, int ownerSeq, String purpose, String context, String objectCount, String scope);

	public abstract void logUpdate(String dataExtSchema, int contextNo, String namespacePrefix, String sql, String stepNo, String detail);

	public abstract void logRemove(String description, int portletFilename, String targetMethod, String path, String origin, String callsPerClass);

	/**
	 * logRename and logAccess have identical parameter lists; only the method chosen tells an
	 * implementation which kind of event it received.
	 */
	public abstract void logRename(String winMenuPath, int menuNo, String xsd_schema, String endPoint, String description);

	public abstract void logMove(String text, int event, String text2, String reference, String comments);

	public abstract void logSession(String location, int start, String text2, String reference);

	public abstract void logDelete(String scriptFilename, int currentUser, String copyingEnabled, String commonBlob);

	public abstract void logAccess(String winMenuPath, int menuNo, String xsd_schema, String endPoint, String description);

	public abstract void logCopy(String simpleName, int fullComponentName, String componentName, String groupName, String packageName, String xsd_schema);

	public abstract void logFailure(String xsd_schema, int cntFailures, String nLayer, String index, String y2);
}
