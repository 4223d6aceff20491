/*
 * Callback interface that receives events, codes, notices, warnings, text, stored entries, raw
 * byte data and close notifications; every method returns void.
 */
package SelveVik;

public interface CryptoConfiguratorListener {

	public void handleEvent(String s, int i, String text);

	public void handleCode(int i);

	public void handleNotice(int i, String s);

	public void handleWarning(int i, String s);

	public void storeEntry(byte[] data, String s, String name, String value,
			boolean flags[]);

	public void handleText(String s);

	public void handleClose(int i);

	public void handleRaw(int i, long l, int j, byte data[]);

}
