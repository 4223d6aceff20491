/*
 * Receives start, end and error notifications; the error notification carries a code and a
 * description.
 */
package SelveVik;

public interface QueryEventListener {
	public void onStart(int a, String data);

	public void onEnd(int n, String data);

	public void onError(int errorCode, String data, String description);

}
