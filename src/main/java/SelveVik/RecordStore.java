package SelveVik;

/**
 * Per-user access check that a server may register; authorize throws to deny the connection.
 */
interface RecordStore {
	void authorize(String connectionName, String user, boolean switched) throws Exception;
}
