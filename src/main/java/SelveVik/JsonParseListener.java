package SelveVik;

/**
 * Empfaengt Parser-Ereignisse.
 */
public interface JsonParseListener {

	/**
	 * Called once before and once after a whole parse.
	 */
	void onBegin();

	void onEnd();

	void onElementEnd(String name);

	void onProcessing(String str);

	void onElementStart(String name);

	void onElementText(String text);

	void onDeclaration(String str);

	void onError(int code, String message);

}
