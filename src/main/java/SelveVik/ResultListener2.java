package SelveVik;

/**
 * Callbacks for complete results, errors and partial chunks.
 */
public interface ResultListener2 
{
	void onData(byte[] resultBytes);
	void onError(int code, String error);
	void onChunk(byte[] stanza);
}
