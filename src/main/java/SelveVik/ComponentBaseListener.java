package SelveVik;

/**
 * Events a component reports to its owner. The flag event differs per component, so each
 * sub-interface declares its own onFlags form.
 */
public interface ComponentBaseListener
{
	void onProgress(int value);
	void onMessage(int level, String message);
	void onPair(String name, String value);
	void onResponse(int code, String text, String detail);
	void onCounters(int id, long done, long total, int percent);
	void onContent(byte[] content, String name, String contentType, String details, boolean[] flags);
	void onTlsStatus(String message);
	void onStatus(int status);
	void onData(int id, long size, int length, byte[] data);
}
