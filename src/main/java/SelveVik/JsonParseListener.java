/*
 * Callbacks for parse events: begin and end, element start, text and end, comments, output and
 * coded errors.
 */
package SelveVik;

/**
 * Empfaengt Parser-Ereignisse.
 */
public interface JsonParseListener {

	void onBegin();

	void onEnd();

	void onElementEnd(String name);

	void onOutput(String output);

	void onElementStart(String name);

	void onElementText(String text);

	void onComment(String comment);

	void onError(int code, String message);

}
