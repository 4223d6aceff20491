/*
 * Receives result bytes, error codes with their text, and data chunks.
 */
package SelveVik;

public interface SecureSessionHandlerListener 
{
	void onData(byte[] resultBytes);
	void onError(int code, String error);
	void onChunk(byte[] stanza);
}
