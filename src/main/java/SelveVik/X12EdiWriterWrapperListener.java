/*
 * Listener interface with reply, data and event callbacks, all returning void.
 */
package SelveVik;

public interface X12EdiWriterWrapperListener {

	public void onReply(int i, String s);

	public void onData(byte data[]);

	public void onEvent(int i, String s, int j, String first, String second, String third,
			int k);
}
