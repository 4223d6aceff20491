/*
 * Callback interface of ten methods for reporting lengths, status, positions, files, transfers,
 * objects, text, results and data blocks; the boolean[] parameters are arrays an implementation
 * may write into.
 */
package SelveVik;

public interface ShareFileClientWrapperListener {
	void onLength(int messageLen);

	void onStatus(int statusCode, String statusMessage);

	void onPosition(int pos, int code, boolean[] more);

	void onFile(String indata, String filePath);

	void onStatusValue(int statusCode, String statusMessage, String value);

	void onTransfer(int status, long headerLength, long bodyLength, int dataRead);

	void onObject(byte[] objectBuffer, String value, String filePath, String type, boolean[] isPrivate);

	void onText(String couldNotDelete);

	void onResult(int result);

	void onBlock(int offset, long current, int b_size, byte[] objectBuffer);
}
