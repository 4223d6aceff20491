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

	void onStart(String str);

	void onProcessing(String str);

	void onText(String str);

	void onComment(String str);

	void onDeclaration(String str);

	void onError(int code, String message);

}
