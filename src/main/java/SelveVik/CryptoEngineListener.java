/*
 * Callback interface that receives coded event messages and progress values paired with a status.
 */
package SelveVik;

public abstract interface CryptoEngineListener
{
	public abstract void onEvent(int code, String message);

	public abstract void onProgress(long value, int status);
}
