/*
 * Callback receiving status codes with text, and named byte data.
 */
package SelveVik;

public abstract interface StreamCallback
{
	public abstract void onStatus(int status, String text);
	public abstract void onData(String name, byte[] data);
}
