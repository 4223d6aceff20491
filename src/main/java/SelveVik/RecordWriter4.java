/*
 * Callback interface for writing records: session details, status and code messages, connection
 * requests, row headers, credentials, text, column lists, blocks and data chunks. Only signatures
 * are declared, so what each call emits and the order in which callers use them rest with the
 * implementing classes.
 */
package SelveVik;

public interface RecordWriter4
{
	void writeSessionInfo(String name, String user, String scope, String mode, boolean[] flags, String[] keys, boolean[] options, int[] sizes, String[] values);

	void writeStatus(String text, int status);

	void writeConnectRequest(String name, String user, String scope, String mode, String target, int port, String version, String[] items, String extra, int timeout);

	void writeRowHeader(int code, String name, String user, String scope, String mode, String target, int size, String version, long position, String extra, boolean[] flags);

	void writeCodeMessage(int code, String message);

	void writeCodeAndText(int code, String name, String text);

	void writeBlock(int code, byte[] data, int length, String text);

	void writeCredentials(byte[] data, String name, String user, String scope, boolean[] flags);

	void writeText(String text);

	void writeColumnList(int code, String[] columns, String name, String user, String scope, String mode);

	void writeDataChunk(int code, String name, String user, String scope, String mode, String target, long position, byte[] data);
}
