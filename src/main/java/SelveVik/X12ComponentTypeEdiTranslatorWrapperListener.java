package SelveVik;

/**
 * Logging callback interface; each method takes one kind of client log message.
 */
public interface X12ComponentTypeEdiTranslatorWrapperListener {

	void onEvent(String source, String message, int level, String detail);

	void onMessage(String source, String message, String detail);

	void flush();

	void onDetail(String source, String message, String detail, String extra);

	void onPair(String key, String value);

	void onLine(String line);

	void onCode(int code, String previous);

	void onRecord(int code, String previous, int index, String next, String source, String response, String format, int stackTrace);

	void onNotice(String source, String message, String detail);

	void onAlert(String source, String message, String detail, String extra);

	void onWarning(String source, String message, int level, String detail);

	void onTrace(String priority, String threadId, String priority1);
}
